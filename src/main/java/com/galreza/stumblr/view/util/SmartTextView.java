/*
 * A TextView that reads a font name, a case transform and a weave string from its SmartTextView
 * attributes. CharSequence setText calls end in the overridden two-argument setText. That method
 * stores the raw text and displays it after the transform and weave are applied. setTransform and
 * setWeave redisplay from that stored text, and the font is loaded from assets as
 * fonts/<name>.ttf.
 */
package com.galreza.stumblr.view.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.astrientlabs.android.util.Strings;
import com.galroto.search.R;

public class SmartTextView extends TextView {
  private static final String TAG = "TextView";
  private String transform;
  private String weave;
  /** The text as last set, before the transform and the weave. */
  private CharSequence original;

  public SmartTextView(Context context) {
    super(context);
  }

  public SmartTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Font, transform and weave are read in this order, and the transform and weave steps each
    // re-set the current text so the new setting shows at once.
    setCustomFont(context, attrs);
    setTransform(context, attrs);
    setWeave(context, attrs);
  }

  public SmartTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setCustomFont(context, attrs);
    setTransform(context, attrs);
    setWeave(context, attrs);
  }

  private void setTransform(Context ctx, AttributeSet attrs) {
    TypedArray attributeArray = ctx.obtainStyledAttributes(attrs,
        R.styleable.SmartTextView);

    transform = attributeArray.getString(1);
    setText(getText());
  }

  /**
   * Re-renders from the raw text kept by setText rather than from the displayed text.
   */
  public boolean setTransform(String transform) {
    this.transform = transform;
    setText(original);
    return true;
  }

  private void setWeave(Context ctx, AttributeSet attrs) {
    TypedArray attributeArray = ctx.obtainStyledAttributes(attrs,
        R.styleable.SmartTextView);

    weave = attributeArray.getString(2);
    setText(getText());
  }

  public boolean setWeave(String weave) {
    this.weave = weave;
    setText(original);
    return true;
  }

  private CharSequence transform(CharSequence in) {
    CharSequence ret = in;
    if (in != null) {
      if (transform != null) {
        // Values are matched ignoring case; any other value leaves the text unchanged, though the
        // weave still applies.
        if ("uppercase".equalsIgnoreCase(transform))
          ret = String.valueOf(in).toUpperCase();
        else if ("lowercase".equalsIgnoreCase(transform))
          ret = String.valueOf(in).toLowerCase();
      }
      if (weave != null) {
        // The weave string is placed between all the parts that Strings.split returns.
        String[] parts = Strings.split(String.valueOf(ret), 1);
        ret = Strings.join(parts, 0, parts.length, weave);
      }
    }
    return ret;
  }

  /**
   * TextView's setText(CharSequence) ends in this overload, so the raw text is captured either
   * way.
   */
  public void setText(CharSequence text, BufferType type) {
    original = text;
    super.setText(transform(text), type);
  }

  // custom font
  private void setCustomFont(Context ctx, AttributeSet attrs) {
    TypedArray attributeArray = ctx.obtainStyledAttributes(attrs,
        R.styleable.SmartTextView);
    String customFont = attributeArray.getString(0);
    setCustomFont(ctx, customFont);
    attributeArray.recycle();
  }

  public boolean setCustomFont(Context ctx, String asset) {

    // A null font name keeps the current typeface and still returns true.
    if (asset != null) {
      Typeface tf = null;
      try {
        // A missing or unreadable asset throws; this is logged and reported as false, with the
        // typeface left unchanged.
        tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + asset + ".ttf");
      } catch (Exception e) {
        Log.e(TAG, "Could not get typeface " + asset, e);
        return false;
      }

      setTypeface(tf);
    }
    return true;
  }

}
