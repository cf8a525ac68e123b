/*
 * Holds a store notice parsed from JSON, plus three parallel lists (urls, texts, goodIds) derived
 * lazily from noticeFigure, a JSON array string of image entries. The constructor fills only the
 * scalar fields. getUrls, getTexts and getGoodIds call parseImages when their list is empty, and
 * the last two pad their list to the length of urls so index i lines up across all three.
 * toJsonArray writes the lists back in the same entry shape, and clearImages resets the image
 * state so later parses yield nothing.
 */
package app.model2;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notice implements Serializable {
	private static final long serialVersionUID = 1L;
	public int noticeId;
	public int noticeType;
	public String title;
	public int createTime;
	public String content;
	public String voiceUrl; 
	public int voiceLong;
	public int storeId;
	public String noticeFigure;
	public List<String> urls;
	public List<String> texts;
	public List<String> goodIds;
	public int voiceAutomatic;

	public String noticeImg;
	public String noticeWebUrl;

	public Notice() {
		this.noticeId = 0;
		this.noticeType = 0;
		this.title = "";
		this.createTime = 0;
		this.content = "";
		this.voiceUrl = "";
		this.voiceLong = 0;
		this.storeId = 0;
		this.noticeFigure = "";
		this.urls = new ArrayList<String>();
		this.texts = new ArrayList<String>();
		this.goodIds = new ArrayList<String>();
		this.voiceAutomatic = 0;
		this.noticeImg = "";
		this.noticeWebUrl = "";
	}

	/**
	 * The keys voicelong, voiceurl and storeid have no underscore, unlike the rest. A wrong-typed
	 * value ends parsing at that key, and later fields keep their defaults.
	 */
	public Notice(JSONObject jsnObj) {
		this();
		try {
			if (!jsnObj.isNull("notice_id"))
				this.noticeId = jsnObj.getInt("notice_id");
			if (!jsnObj.isNull("notice_type"))
				this.noticeType = jsnObj.getInt("notice_type");
			if (!jsnObj.isNull("title"))
				this.title = jsnObj.getString("title");
			if (!jsnObj.isNull("create_time"))
				this.createTime = jsnObj.getInt("create_time");
			if (!jsnObj.isNull("content"))
				this.content = jsnObj.getString("content");
			if (!jsnObj.isNull("voicelong"))
				this.voiceLong = jsnObj.getInt("voicelong");
			if (!jsnObj.isNull("voiceurl"))
				this.voiceUrl = jsnObj.getString("voiceurl");
			if (!jsnObj.isNull("storeid"))
				this.storeId = jsnObj.getInt("storeid");
			if (!jsnObj.isNull("notice_figure"))
				this.noticeFigure = jsnObj.getString("notice_figure");
			if (!jsnObj.isNull("voice_automatic"))
				this.voiceAutomatic = jsnObj.getInt("voice_automatic");
			if (!jsnObj.isNull("notice_img"))
				this.noticeImg = jsnObj.getString("notice_img");
			if (!jsnObj.isNull("notice_web_url"))
				this.noticeWebUrl = jsnObj.getString("notice_web_url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Afterwards noticeFigure is null, so parseImages returns an empty list and getUrls keeps urls
	 * empty.
	 */
	public void clearImages() {
		if (urls != null) {
			urls.clear();
		}
		if (noticeFigure != null) {
			noticeFigure = null;
		}
	}
	
	public boolean containsUrl(String url) {
		for (int i = 0; i < urls.size(); i++) {
			String tempUrl = urls.get(i);
			if (!TextUtils.isEmpty(tempUrl) && tempUrl.compareToIgnoreCase(url) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: with two urls and a figure whose entries have no text, texts becomes [" ", " "];
	 * with no urls at all it becomes the single entry [" "].
	 */
	public List<String> getTexts() {
		if (texts.size() == 0 || texts == null) {
			try {
				parseImages();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if (texts.size() == 0 || texts == null) {
			if (urls.size() == 0) {
				texts.add(" ");
			}
		}
		
		while (texts.size() < urls.size()) {
			texts.add(" ");
		}
		
		return texts;
	}

	public List<String> getUrls() {
		if (urls.size() == 0 || urls == null) {
			try {
				urls = parseImages();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return urls;
	}

	/**
	 * Each entry must have a url; goodid and text fall back to "0" and " " when missing or empty.
	 * The three lists are replaced only when the array has entries. An entry without url throws
	 * after the earlier entries were added, which leaves the lists partly filled.
	 */
	public List<String> parseImages() throws JSONException {
		if (!TextUtils.isEmpty(noticeFigure)) {
			JSONArray array = new JSONArray(noticeFigure);
			int length = array.length();
			if (length > 0) {
				urls = new ArrayList<String>();
				texts = new ArrayList<String>();
				goodIds = new ArrayList<String>();
			}
			
			for (int i = 0; i < length; i++) {
				JSONObject object = array.getJSONObject(i);
				urls.add(object.getString("url"));
				if (!object.isNull("goodid") && object.getString("goodid").length() > 0) {
					goodIds.add(object.getString("goodid"));
				}
				else {
					goodIds.add("0");
				}
				
				if (!object.isNull("text") && object.getString("text").length() > 0) {
					String goodName = object.getString("text");
					texts.add(goodName);
					
				}
				else {
					texts.add(" ");
				}
				
			}
			return urls;
		}
		else {
			return new ArrayList<String>();
		}
	}
	
	/**
	 * Pads with "0" the same way getTexts pads with " ", so goodIds.get(i) exists for every url
	 * index.
	 */
	public List<String> getGoodIds() {
		if (goodIds.size() == 0 || goodIds == null) {
			try {
				parseImages();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if (goodIds.size() == 0 || goodIds == null) {
			if (urls.size() == 0) {
				goodIds.add("0");
			}
		}
		
		while (goodIds.size() < urls.size()) {
			goodIds.add("0");
		}
		return goodIds;
	}
	
	/**
	 * When urls is empty, the stored figure string is returned as parsed. If that string fails to
	 * parse, the loop runs over no urls and yields []. Otherwise a missing text or goodid at an
	 * index is written as " " or "0".
	 */
	public JSONArray toJsonArray(){
		JSONArray array = new JSONArray();
		if (urls.size() == 0 || urls == null) {
			if (!TextUtils.isEmpty(noticeFigure)) {
				try {
					return new JSONArray(noticeFigure);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} else {
				return array;
			}
			
		}
		
		for (int i = 0; i < urls.size(); i++) {
			JSONObject json = new JSONObject();
			try {
				json.put("url", urls.get(i));
				if (texts.size() > i) {
					json.put("text", texts.get(i));
				}
				else {
					json.put("text", " ");
				}
				if (goodIds.size() > i) {
					json.put("goodid", goodIds.get(i));
				}
				else {
					json.put("goodid", "0");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			array.put(json);
			
		}
		return array;
	}

	/**
	 * Returns true as soon as a non-empty url starts with something other than h or H, such as
	 * "/img/a.png"; empty entries are ignored.
	 */
	public boolean hasNonHttpUrl(){
		for (int i = 0; i < urls.size(); i++) {
			String tempUrl = urls.get(i);

			if (!TextUtils.isEmpty(tempUrl)) {
				char firstChar = tempUrl.charAt(0);
				if (firstChar == 'h' || firstChar == 'H') {
					continue;
				} else {
					return true;
				}
			}


		}

		return false;
	}
	
}
