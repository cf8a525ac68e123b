/*
 * Lists PromotionRule entries, each with a publish date plus a title and icon chosen by the rule's
 * type. setRules replaces the list and redraws, and getView builds each row from rules.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovia.xunxin.biz.qqcg.R;

import app.model2.PromotionRule;
import app.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class RuleListAdapter extends BaseAdapter {
	private Context context;
	private List<PromotionRule> rules;

	public RuleListAdapter(Context context) {
		super();
		this.context = context;
	}

	public void setRules(List<PromotionRule> rules) {
		this.rules = new ArrayList<PromotionRule>();
		this.rules = rules;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Zero until setRules supplies a non-null list.
		return rules != null ? rules.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return rules.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row and ignores convertView. The holder set as the tag is
		// filled and used only within this call.
		View view = LayoutInflater.from(context).inflate(R.layout.activerule_listitem, parent,false);
		RuleViewHolder vh = new RuleViewHolder();
		vh.iconView = (ImageView)view.findViewById(R.id.title_iv);
		vh.titleView = (TextView)view.findViewById(R.id.rule_title);
		vh.timeView = (TextView)view.findViewById(R.id.rule_time);
		view.setTag(vh);
		PromotionRule rule = rules.get(position);
		// createTime is passed to formatSecondsTime and shown as year-month-day after the
		// publish-time label.
		String date = DateUtil.formatSecondsTime(rule.createTime, "yyyy-MM-dd");
		vh.timeView.setText("发布时间：" + date);
		
		// Types 1 to 7 each set a bracketed activity name in the title and a matching icon. Since
		// the row is freshly inflated, any other type leaves the title and icon as the layout
		// defines them.
		if(rule.type == 1){//精划算		
			vh.titleView.setText("【精划算】活动规则");
			vh.iconView.setImageResource(R.drawable.rule_jing);
		}else if(rule.type == 2){//限时购
			vh.titleView.setText("【限时购】活动规则");
			vh.iconView.setImageResource(R.drawable.rule_xian);
		}else if(rule.type == 3){//找好店
			vh.titleView.setText("【找好店】活动规则");
			vh.iconView.setImageResource(R.drawable.rule_zhao);
		}else if(rule.type == 4){//精品购
			vh.titleView.setText("【精品购】活动规则");
			vh.iconView.setImageResource(R.drawable.rule_jingping);
		}else if(rule.type == 5){//每日购
			
			vh.titleView.setText("【每日购】活动规则");
			vh.iconView.setImageResource(R.drawable.rule_mei);
		}else if(rule.type == 6){//今日特价
			
			vh.titleView.setText("【今日特价】活动规则");
			vh.iconView.setImageResource(R.drawable.rule_te);
		}else if(rule.type == 7){//热销商品
			
			vh.titleView.setText("【热销商品】活动规则");
			vh.iconView.setImageResource(R.drawable.rule_hot);
		}
		return view;
	}

	class RuleViewHolder{
		ImageView iconView;
		TextView titleView;
		TextView timeView;
	}
}
