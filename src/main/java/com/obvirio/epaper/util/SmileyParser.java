/*
 * On init, builds a map from each smiley text in default_smiley_texts to the drawable at the same
 * index, plus one regex of all the texts joined by |. addSmileySpans runs that regex over a text
 * and lays an ImageSpan on each match. init must run once before getInstance returns anything but
 * null.
 */
package com.obvirio.epaper.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.obvirio.epaper.market.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns smiley texts such as ":-)" into images. DEFAULT_SMILEY_RES_IDS runs parallel to the
 * arrays default_smiley_names and default_smiley_texts.
 */
public class SmileyParser {

	public static final int[] DEFAULT_SMILEY_RES_IDS = {
		R.drawable.emo_im_happy,
		R.drawable.emo_im_sad,
		R.drawable.emo_im_winking,
		R.drawable.emo_im_tongue_sticking_out,
		R.drawable.emo_im_surprised,
		R.drawable.emo_im_kissing,
		R.drawable.emo_im_yelling,
		R.drawable.emo_im_cool,
		R.drawable.emo_im_money_mouth,
		R.drawable.emo_im_foot_in_mouth,
		R.drawable.emo_im_embarrassed,
		R.drawable.emo_im_angel,
		R.drawable.emo_im_undecided,
		R.drawable.emo_im_crying,
		R.drawable.emo_im_lips_are_sealed,
		R.drawable.emo_im_laughing,
		R.drawable.emo_im_wtf,
	};

	private static SmileyParser sInstance;

	private final Context mContext;
	private final Pattern mPattern;
	private final HashMap<String, Integer> mSmileyToRes = new HashMap<String, Integer>();

	public static synchronized void init(Context context) {
		if (sInstance == null) {
			// Keeps the application context, so the shared instance holds no activity alive.
			sInstance = new SmileyParser(context.getApplicationContext());
		}
	}

	public static SmileyParser getInstance() {
		return sInstance;
	}

	private SmileyParser(Context context) {
		mContext = context;
		String[] texts = context.getResources().getStringArray(R.array.default_smiley_texts);
		StringBuilder regex = new StringBuilder();
		// Stops at the shorter of texts and ids, so a surplus on either side is dropped rather
		// than paired with the wrong image.
		for (int i = 0; i < texts.length && i < DEFAULT_SMILEY_RES_IDS.length; i++) {
			mSmileyToRes.put(texts[i], DEFAULT_SMILEY_RES_IDS[i]);
			// quote makes ")" and similar characters match literally. Alternatives are tried in
			// array order at each position, so when one text is a prefix of another, the one
			// listed first wins.
			regex.append(regex.length() == 0 ? "" : "|").append(Pattern.quote(texts[i]));
		}
		mPattern = Pattern.compile(regex.toString());
	}

	/** Puts an image span on each smiley text found. */
	public CharSequence addSmileySpans(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		// With no smileys the pattern is empty and would match at every position, so the copy is
		// returned without searching.
		if (mSmileyToRes.isEmpty()) {
			return builder;
		}
		Matcher matcher = mPattern.matcher(text);
		while (matcher.find()) {
			// Every match is a key, since the pattern holds only map keys; a text listed twice
			// maps to the later id.
			int resId = mSmileyToRes.get(matcher.group());
			// The span draws the image while the characters stay in the text, so copying the text
			// keeps the smiley as text.
			builder.setSpan(new ImageSpan(mContext, resId), matcher.start(), matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
