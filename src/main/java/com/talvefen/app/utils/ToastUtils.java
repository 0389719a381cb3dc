/*
 * Shows centred toasts with a custom layout. Every overload resolves string resources, applies
 * String.format arguments and defaults to LENGTH_SHORT, then calls show(Context, CharSequence,
 * int). A separate helper formats the current time with a caller-supplied pattern.
 */
package com.talvefen.app.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talvefen.app.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Toast统一管理类
 */
public class ToastUtils
{
	public static void show(Context context, int resId) {
		show(context, context.getResources().getText(resId), Toast.LENGTH_SHORT);
	}

	/**
	 * Java prefers this non-varargs overload, so show(ctx, id, value) treats value as the duration
	 * rather than a format argument.
	 */
	public static void show(Context context, int resId, int duration) {
		show(context, context.getResources().getText(resId), duration);
	}

	public static void show(Context context, CharSequence text) {
		show(context, text, Toast.LENGTH_SHORT);
	}

	public static void show(Context context, CharSequence text, int duration) {
		Toast toast = Toast.makeText(context, text, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);// 设置居中
		LayoutInflater inflater = LayoutInflater.from(context);
		// The layout is inflated on every call; its R.id.tip view receives the message.
		View toastView = inflater.inflate(R.layout.toast_background, null);
		TextView textView = toastView.findViewById(R.id.tip);
		// For empty or null text the layout's own default text stays visible.
		if (!TextUtils.isEmpty(text)) {
			textView.setText(text);
		}
		toast.setView(toastView);
		toast.show();
	}

	public static void show(Context context, int resId, Object... args) {
		show(context, String.format(context.getResources().getString(resId), args), Toast.LENGTH_SHORT);
	}

	public static void show(Context context, String format, Object... args) {
		show(context, String.format(format, args), Toast.LENGTH_SHORT);
	}

	public static void show(Context context, int resId, int duration, Object... args) {
		show(context, String.format(context.getResources().getString(resId), args), duration);
	}

	public static void show(Context context, String format, int duration, Object... args) {
		show(context, String.format(format, args), duration);
	}


	/**
	 * 格式化时间显示
	 *
	 * @param fmt 要格式化的类型
	 */
	public static String getDate(String fmt){
		Date date = new Date();
		// A new formatter per call in the default locale; for example "HH:mm" yields hours and
		// minutes of the current time.
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		return sdf.format(date);
	}
}
