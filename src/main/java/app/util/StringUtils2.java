/*
 * Static string helpers: money and decimal formatting (formatMoney builds on formatDecimal and
 * trimTrailingZeros), URL query parsing (parseQuery builds on extractQuery), and emptiness and
 * digit checks.
 */
package app.util;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 字符串工具类
 */

public class StringUtils2 {
	/**
	 * 格式化金钱
	 */
	public static String formatMoney(Double price){
		// Rounds to at most two decimals. For example, 2.5 gives "2.5", 3.0 gives "3", and zero or
		// any negative price gives "0".
		if( price == null ) return "";
		String value = formatDecimal(new BigDecimal(price), 2);
		if( price > 0 && value.contains(".") ){
			return trimTrailingZeros(value);
		}else if( price > 0){
			return value;
		}else{
			return "0";
		}
	}
	/**
	 *  获取问号后面的参数字符串
	 * @param url 
	 * @return 返回？号后面的字符串，如果？后面没有数据则返回 null
	 */
	private static String extractQuery(String url) {
		// Takes the text between the first and second '?'. For example, "a?x=1" gives "x=1", while
		// "a?" gives null because split drops the trailing empty part. url must be non-null.
		url =url.trim();
		String[] objUrl =url.split("[?]");
		String queryStr = null;
		if( url.length() > 1 &&  objUrl.length > 1  && objUrl[1]  != null )
			queryStr = objUrl[1];
		return queryStr;
	}
	/**
	 * 将数字进行format,取小数点第"count"位
	 * @param decimal
	 * @param count 小数位数
	 */
	public static String formatDecimal(BigDecimal decimal, int count) {
		if (decimal == null)
			return "";
		else {
			String regex = "";
			if (count > 0) {
				regex += ".";
				for (int i = 0; i < count; i++)
					regex += "#";
			}
			// For count 2 the pattern is "##0.##", which rounds half-even and drops trailing
			// fractional zeros; a count of 0 or below gives whole numbers. Locale.US keeps '.' as
			// the separator whatever the device locale.
			return new DecimalFormat("##0" + regex, new DecimalFormatSymbols(Locale.US)).format(decimal);
		}
	}

	
	public static boolean isEmpty(Object obj) {
		if (obj == null || "".equals(obj.toString())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 *  对"？"后面的参数字符串进行解析，变成一个Map
	 *   如，url = "http://www.baidu.com/should-date.action?123=789&456=xyz"
	 *   得到的解析map参数为：["123", "789"], ["456", "xyz"]
	 *   
	 * @param url 带参数的url
	 * @return 解析得到的参数map
	 */
	public static Map<String,String> parseQuery(String url) {
		Map<String,String>  arrayValueMap = new HashMap<String,String> ();
		String queryString   = extractQuery(url);
		if ( queryString == null)
			return arrayValueMap;
		// Example: "k=v&flag&=x&a=b=c" gives k→v, flag→"", ""→x and a→b. A repeated key keeps its
		// last value, and empty segments are skipped.
		String[] objQueryStr =queryString.split("[&]");
		for(String s : objQueryStr){
			String[] value =s.split("[=]");
			if(value.length  > 1 )
				arrayValueMap.put(value[0], value[1]);
			else if( !"".equals(value[0]) )
				arrayValueMap.put(value[0], "");
		}
		return arrayValueMap;
	}
	
	public static boolean isNullOrEmptyOrNull(String value) {
		// The literal text "null", in any case, also counts as empty.
		return value == null || "".equals(value) || "null".equalsIgnoreCase(value);
	}

	public static boolean isDigits(String value) {
		// matches needs the whole string to be digits, so "" returns true and "12a" returns false.
		if(value.matches("\\d*")){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * 去除字符串末尾的0
	 */
	public static String trimTrailingZeros(String value) {
		// Strips every trailing '0' without regard to a decimal point: "1.200" gives "1.2", "100"
		// gives "1", and "0" gives "".
		if( TextUtils.isEmpty(value) ) return value;
		while(value.endsWith("0")){
			if( value.length() <= 1 ){
				value = "";
				break;
			}else{
				value = value.substring(0, value.length() - 1);
			}
		}
		return value;
	}
}
