/*
 * Converts loosely typed values to strings or doubles and does BigDecimal arithmetic. Results are
 * rounded to at most two decimals in plain notation without grouping commas.
 */
package com.tornevel.cloud.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class FormatUtils {
	public static String objectToString(Object o) {
		// Both null and the text "null" map to an empty string.
		return (null == o || "null".equals(o)) ? "" : String.valueOf(o);
	}

	public static Double objectToDouble(Object o) {
		Double d = 0.0;
		// Null, empty and "NaN" give 0.0. Any other non-numeric text makes Double.valueOf throw
		// NumberFormatException.
		if (null == o || "".equals(o.toString())
				|| "NaN".equals(o.toString())) {
			d = 0.0;
		} else {
			d = Double.valueOf(String.valueOf(o));
		}
		return d;
	}
	
	/**
	 * 保留2位小数
	 * 
	 * @param x
	 * @return
	 */
	public static Double getNumDouble(double x) {
		// Locale.US keeps '.' as the decimal point. Grouping commas are then stripped, so 1234.567
		// becomes "1,234.57" and then 1234.57.
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		df.setMaximumFractionDigits(2);
		return objectToDouble(df.format(x).replaceAll(",", ""));
	}
	
	/**
	 * 加
	 * 
	 * @param v1
	 * @param v2
	 * @return
	 */
	public static double add(Object v1, Object v2) {

		// Operands go through objectToString, so a null argument becomes "" and new BigDecimal("")
		// throws NumberFormatException.
		BigDecimal b1 = new BigDecimal(objectToString(v1));
		BigDecimal b2 = new BigDecimal(objectToString(v2));
		return getNumDouble(b1.add(b2).doubleValue());
	}
	
	/**
	 * 加，结果以字符串返回
	 * 
	 * @param v1
	 * @param v2
	 * @return
	 */
	public static String add2(Object v1, Object v2) {

		BigDecimal b1 = new BigDecimal(objectToString(v1));
		BigDecimal b2 = new BigDecimal(objectToString(v2));
		// Exact decimal sum first, so add2("0.1", "0.2") gives "0.3" instead of a binary rounding
		// artifact.
		return sicenToComm(b1.add(b2).doubleValue());
	}
	
	/**
	 * 减
	 * 
	 * @param v1
	 * @param v2
	 * @return
	 */
	public static String  jian(Object v1, Object v2) {

		BigDecimal b1 = new BigDecimal(objectToString(v1));
		BigDecimal b2 = new BigDecimal(objectToString(v2));
		return sicenToComm(b1.subtract(b2).doubleValue());
	}
	
	/**
	 * 乘
	 * 
	 * @param v1
	 * @param v2
	 * @return
	 */
	public static String  multiply (Object v1, Object v2) {

		BigDecimal b1 = new BigDecimal(objectToString(v1));
		BigDecimal b2 = new BigDecimal(objectToString(v2));
		return sicenToComm(b1.multiply(b2).doubleValue());
	}
	
	/**
	 * 科学计数，避免出现数据是科学计数
     *
	 * @param x
	 * @return
	 */
	public static String sicenToComm(double x) {
		// DecimalFormat never uses exponent form, so 1.0E8 gives "100000000" once commas are
		// removed. Trailing zeros are dropped, so 2.0 gives "2".
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		df.setMaximumFractionDigits(2);
		return df.format(x).replaceAll(",", "");
	}
}
