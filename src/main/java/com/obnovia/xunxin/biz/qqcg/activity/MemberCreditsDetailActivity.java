/*
 * Shows one member's credit records and lets staff reward or penalise that member through a popup
 * menu. A menu choice opens a reward or penalty dialog. The dialog checks the entered score and
 * fills the shared creditRecord, then opens a password dialog that hands the record to
 * ScoreSubmitter with resultHandler and code 100. On success the handler broadcasts the update
 * action. refreshReceiver picks that up, rereads the member's total, retitles the screen, reloads
 * the records and hides the loading view. LoadCreditsTask reads the records off the UI thread and
 * resets creditRecord after each load.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.db.dao.CreditDao;
import app.db.dao.MemberDao;
import app.model2.CreditsRecord;
import app.model2.Member;
import app.net.result.HttpResult;
import app.util.AndroidUtil;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.xxbiz.service.ScoreSubmitter;
import com.obnovia.srv.messaging.BroadcastBean;
import com.obnovia.srv.im.settings.AppSettings;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.adapter.CreditsAdapter2;
import com.obnovia.xunxin.biz.qqcg.view.ActionPopupWindow;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.MenuItem;
import com.obnovia.xunxin.biz.qqcg.view.NameFormatter;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberCreditsDetailActivity extends BaseActivity2 {
    private TitleBar2 titleBar = null;
    private RelativeLayout titleLayout; //用来计算弹出菜单的偏移
    private ListView listView;
    private View loadingView;
    private ActionPopupWindow popupMenu;
    private TextView emptyView; // 没有积分记录时的提示信息
    /**
     * Draft record shared by the reward and penalty dialogs, which fill it, and the password
     * dialog, which submits it. LoadCreditsTask replaces it with a blank record after every load,
     * so it is null until the first load finishes.
     */
    private CreditsRecord creditRecord;

    private CreditDao creditRepository;
    private List<CreditsRecord> credits;

    private CreditsAdapter2 creditAdapter;

    /**
     * Read from MemberDao on create and on every refresh broadcast; its sumScore caps penalties
     * and appears in the title.
     */
    private Member creditInfo;//会员积分信息
    private int memberId = 0;
    private String memberName = "";
    private String memberTitle = "";

    /**
     * Created in initViews; submitScore reports back through resultHandler with the what code
     * passed to it.
     */
    private ScoreSubmitter creditService;

    // 奖励一名会员弹出的对话框
    private void showRewardDialog() {
        // First step of a reward: validates the score, fills creditRecord, then moves on to the
        // password dialog.
        final ConfirmDialog dialog = new ConfirmDialog(this, "MemberCreditsDetailActivity", 4);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.credits_dialog_view, null);
        ImageView creditImage = (ImageView) view.findViewById(R.id.credits_type_iv);
        creditImage.setBackgroundResource(R.drawable.credit_add);
        final EditText et = (EditText) view.findViewById(R.id.creadit_reason_et);
        et.setHint("请简要描述奖励的理由");
        final EditText edit = (EditText) view.findViewById(R.id.creadit_add_et);
        dialog.setView(view);
        dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
            @Override
            public void onClick() {
                String score = edit.getText().toString();
                String note = et.getText().toString();
                // AndroidUtil.parseInt is given a default of 0, so text that does not parse is
                // treated like "0": "" shows the empty-score toast, and "0" or "abc" show the
                // greater-than-0 toast.
                if (TextUtils.isEmpty(score) || AndroidUtil.parseInt(score, 0) == 0) {//积分不能为空
                    if (!TextUtils.isEmpty(score) && AndroidUtil.parseInt(score, 0) == 0) {
                        Toast.makeText(MemberCreditsDetailActivity.this, "奖励分数要大于0", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MemberCreditsDetailActivity.this, "积分不能为空", Toast.LENGTH_SHORT).show();
                    }
                    //验证失败dialog不消失
                    Class c = dialog.getClass(); //得到Class对象
                    Class superClass = c.getSuperclass();
                    try {
                        // Reaches a field named mShowing declared on ConfirmDialog's superclass
                        // and sets it false on this dialog; if the field is missing or
                        // inaccessible the exception is only printed.
                        Field field = superClass.getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(dialog, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A reward keeps the score as entered with transactionId 2, e.g. "15" gives
                    // score 15 for memberId.
                    creditRecord.reason = note;
                    creditRecord.score = Integer.valueOf(score);
                    creditRecord.transactionId = 2;
                    creditRecord.memberId = memberId;
                    // Dismissed before the password dialog opens, so only one dialog is on screen.
                    dialog.dismiss();
                    showPasswordDialog();
                }
            }
        }, "确定");
        dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
            }
        }, "取消");
        dialog.show();
        edit.requestFocus();
        // One-shot Timer that asks for the soft keyboard 100 ms after the dialog is shown and the
        // field has focus; the task cancels its own Timer so no timer thread is left behind.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(edit, 0);
                timer.cancel();
            }
        }, 100);
    }

    //密码输入框
    private void showPasswordDialog() {
        // Last step before submission: creditRecord must already be filled by the reward or
        // penalty dialog.
        final ConfirmDialog dialog = new ConfirmDialog(this, "MemberCreditsDetailActivity", 0);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.credits_passdialog_view, null);
        final EditText et = (EditText) view.findViewById(R.id.creadit_reason_et);
        dialog.setView(view);
        dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
            @Override
            public void onClick() {
                String password = et.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(MemberCreditsDetailActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                    // Returning here leaves the dialog open so the password can be entered again.
                    return;
                }
                // The 100 passed here is the what code that resultHandler's switch matches. The
                // loading view shown next stays up until the handler reports a failure or
                // refreshReceiver hides it after a success.
                creditService.submitScore(creditRecord, password, resultHandler, 100);
                dialog.dismiss();
                loadingView.setVisibility(View.VISIBLE);
            }
        }, "确定");
        dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
            }
        }, "取消");
        // Not cancellable, so back or an outside tap cannot close it; only the two buttons can.
        dialog.getDialog().setCancelable(false);
        dialog.show();
        et.requestFocus();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(et, 0);
                timer.cancel();
            }
        }, 100);
    }

    /**
     * Gets the HttpResult under the "result" key of the message bundle and only acts on what code
     * 100, the code showPasswordDialog passes to submitScore.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            HttpResult result = (HttpResult) bundle.getSerializable("result");

            switch (msg.what) {
                case 100:
                    if (result.isSuccess()) {
                        int scoreCount = 0;
                        try {
                            JSONObject datas = result.getJson().getJSONObject("datas");
                            // If "datas" has no sum_score, scoreCount stays 0; a JSON error is
                            // printed and the broadcasts still go out.
                            if (!datas.isNull("sum_score"))
                                scoreCount = datas.getInt("sum_score");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The update action reaches refreshReceiver here and in
                        // MemberCouponsListActivity, and both reload.
                        Intent intent = new Intent();
                        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_myadd_credit");
                        MemberCreditsDetailActivity.this.sendBroadcast(intent);
                        try {
                            // Sends scoreCount as text with the store id; any exception is printed
                            // and does not stop the broadcast that follows.
                            XunXinBizApplication.sendBroadcastBean(String.valueOf(AppSettings.getInstance().getStoreId()), BroadcastBean.RoleType.all, 108, String.valueOf(scoreCount));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent intentWord = new Intent();
                        intentWord.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.wordspace");
                        MemberCreditsDetailActivity.this.sendBroadcast(intentWord);
                    } else {
                        // On failure nothing is reloaded, so the loading view must be hidden here
                        // and the server message shown.
                        loadingView.setVisibility(View.GONE);
                        Toast.makeText(MemberCreditsDetailActivity.this, result.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    // 惩罚一名会员弹出的对话框
    private void showPenaltyDialog() {
        // Like the reward dialog, but the score is capped by the member's current total and stored
        // as a negative amount.
        final ConfirmDialog dialog = new ConfirmDialog(this, "MemberCreditsDetailActivity", 4);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.credits_dialog_view, null);
        final EditText et = (EditText) view.findViewById(R.id.creadit_reason_et);
        et.setHint("请简要描述惩罚的理由");
        TextView text = (TextView) view.findViewById(R.id.credits_type_tv);
        text.setText("惩罚");

        final EditText edit = (EditText) view.findViewById(R.id.creadit_add_et);
        ImageView creditImage = (ImageView) view.findViewById(R.id.credits_type_iv);
        creditImage.setBackgroundResource(R.drawable.credit_jian);
        dialog.setView(view);
        dialog.setPositiveButton(new ConfirmDialog.DialogButtonListener() {
            @Override
            public void onClick() {
                String score = edit.getText().toString();
                String note = et.getText().toString();
                if (TextUtils.isEmpty(score)) {//积分不能为空
                    Toast.makeText(MemberCreditsDetailActivity.this, "积分不能为空", Toast.LENGTH_SHORT).show();
                    //验证失败dialog不消失
                    Class c = dialog.getClass(); //得到Class对象
                    Class superClass = c.getSuperclass();
                    try {
                        Field field = superClass.getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(dialog, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The score must be nonzero and no more than creditInfo.sumScore: with a total
                    // of 50, "20" passes, "60" shows the exceeds-total toast, and "0" shows the
                    // greater-than-0 toast.
                    if (AndroidUtil.parseInt(score, 0) <= creditInfo.sumScore && AndroidUtil.parseInt(score, 0) != 0) {
                        creditRecord.reason = note;
                        // A penalty is negated with transactionId 1, so "20" is stored as score
                        // -20.
                        creditRecord.score = -Integer.valueOf(score).intValue();
                        creditRecord.transactionId = 1;
                        creditRecord.memberId = memberId;
                        dialog.dismiss();
                        showPasswordDialog();
                    } else {
                        if (AndroidUtil.parseInt(score, 0) == 0) {
                            Toast.makeText(MemberCreditsDetailActivity.this, "惩罚分数要大于0", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MemberCreditsDetailActivity.this, "惩罚分数大于总分数", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

        }, "确定");

        dialog.setNegativeButton(new ConfirmDialog.DialogButtonListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
            }
        }, "取消");
        dialog.show();
        edit.requestFocus();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(edit, 0);
                timer.cancel();
            }
        }, 100);
    }

    /**
     * Runs after a successful submission, and also on any other sender of the same action.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_myadd_credit")) {
                // Rereads the total before retitling, so the title shows the score after the
                // change, e.g. a total of 50 and a reward of 15 give the member title followed by
                // "(65)".
                creditInfo = MemberDao.getInstance().getStoreMember(memberId);
                titleBar.setTitle(memberTitle + "(" + creditInfo.sumScore + ")", Color.rgb(0xff, 0xff, 0xff));
                LoadCreditsTask task = new LoadCreditsTask();
                task.execute(0);
                loadingView.setVisibility(View.GONE);
            }
        }

    };

    private void setupList() {
        // The repository must exist before the task runs, since doInBackground reads from it.
        creditRepository = new CreditDao();
        LoadCreditsTask task = new LoadCreditsTask();
        task.execute(0);
        listView.setAdapter(creditAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

        });
        //添加弹出菜单项
        popupMenu.addItem(new MenuItem(MemberCreditsDetailActivity.this, "积分奖励"));
        popupMenu.addItem(new MenuItem(MemberCreditsDetailActivity.this, "积分扣除"));
        popupMenu.addItem(new MenuItem(MemberCreditsDetailActivity.this, "会员详情"));
    }

    //popupwindow点击事件
    private void setupPopupMenu() {
        popupMenu.setOnMenuItemClickListener(new ActionPopupWindow.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(MenuItem item, int position) {
                // Positions follow the order items are added in setupList: reward 0, penalty 1,
                // member details 2.
                if (position == 0) {
                    showRewardDialog();
                } else if (position == 1) {
                    showPenaltyDialog();
                } else if (position == 2) {
                    Intent intent = new Intent();
                    intent.setClass(MemberCreditsDetailActivity.this, MemberDetailActivity.class);
                    // MemberDetailActivity receives the id under "member_id", not "mid" as this
                    // activity does.
                    intent.putExtra("member_id", memberId);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.membercredits_detail_activity);

        Intent intent = getIntent();
        // Defaults to 0 when the "mid" extra is absent, and both creditInfo and the record queries
        // use this id.
        memberId = intent.getIntExtra("mid", 0);
        memberName = intent.getStringExtra("mname");
        // creditInfo is used right away for the title, so it has to be loaded before the title bar
        // is set up.
        creditInfo = MemberDao.getInstance().getStoreMember(memberId); // 获取会员总积分
        memberTitle = NameFormatter.format(memberId); // 会员标题
        // Falls back to the "mname" extra when NameFormatter returns an empty name for this id.
        if (TextUtils.isEmpty(memberTitle)) memberTitle = memberName;
        String title = memberTitle + "(" + creditInfo.sumScore + ")";
        titleLayout = (RelativeLayout) findViewById(R.id.title);
        titleBar = this.getTitleBar();
        titleBar.setTitle(title, Color.rgb(0xff, 0xff, 0xff));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        titleBar.setRightButton(R.drawable.title_top_rightmore, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustPopupOffset();    //在弹出popupwindow之前调整偏移位置
                popupMenu.setAnimationStyle(R.style.popupanimation);
                popupMenu.show(view);
                popupMenu.update();
            }
        });

        initViews();
        setupList();
        setupPopupMenu();
    }

    /**
     * Stores offsets on popupMenu just before each show, since they depend on the current status
     * bar and title layout sizes.
     */
    public void adjustPopupOffset() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        float density = getResources().getDisplayMetrics().density;
        // 50 dp converted to pixels and rounded: density 2.0 gives 100, density 1.5 gives 75.
        int distance = (int) (density * 50.0F + 0.5F);
        popupMenu.offsetX = distance;
        // Places the menu just below the title bar: a 48 px status bar and a 96 px title layout
        // give offsetY 144.
        popupMenu.offsetY = statusBarHeight + titleLayout.getHeight();
    }

    private void initViews() {
        credits = new ArrayList<CreditsRecord>();
        creditService = new ScoreSubmitter(this);
        creditAdapter = new CreditsAdapter2(this, 1);
        listView = (ListView) findViewById(R.id.CreditsDital_list);
        emptyView = (TextView) findViewById(R.id.nocredits);
        popupMenu = new ActionPopupWindow(this, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        loadingView = getLoadingLayout();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obnovia.xunxin.biz.qqcg.intent.action.upadte_myadd_credit");
        // Registered once per created activity; onDestroy unregisters it.
        registerReceiver(refreshReceiver, filter);
    }

    /**
     * 查询数据库读取会员积分记录
     */
    public class LoadCreditsTask extends AsyncTask<Integer, Integer, List<CreditsRecord>> {
        @Override
        protected List<CreditsRecord> doInBackground(Integer... params) {
            // Assigns the credits field on the background thread. onPostExecute then checks that
            // field, which holds the same list it receives as result.
            credits = creditRepository.getCreditsByMid(memberId);
            return credits;

        }

        @Override
        protected void onPostExecute(List<CreditsRecord> result) {
            super.onPostExecute(result);
            if (credits == null || credits.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
            // A fresh blank record after every load, so a new reward or penalty never carries over
            // fields from the previous submission.
            creditRecord = new CreditsRecord();//传入对象
            creditAdapter.setItems(result);
            creditAdapter.notifyDataSetChanged();
        }
    }

    // =============Activity生命周期========================================================================

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in initViews.
        unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
