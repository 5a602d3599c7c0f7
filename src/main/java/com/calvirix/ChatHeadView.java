/*
 * Provides a round overlay window with a photo and a red unread badge, which show() and hide() add
 * to and remove from the WindowManager. Its position lives in the window layout params. moveTo
 * sets the position directly or animates it over 250 ms. Only a shown view pushes each change to
 * the window manager, so a position set while hidden takes effect on the next show(). Starting a
 * new move or calling hide() cancels any running animation.
 */
package com.calvirix;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A floating head showing a contact's photo and its unread badge, drawn over other apps. Without
 * a contact it is the head that opens all conversations.
 */
public class ChatHeadView extends FrameLayout {

	public interface MoveToListener {
		void onAnimationEnd();
	}

	/**
	 * Given in dp and converted to pixels for both the window's width and its height.
	 */
	private static final int SIZE = 70;

	private WindowManager windowManager;
	private WindowManager.LayoutParams params;
	private CircleImageView ivPhoto;
	private TextView tvBadge;
	private Contact contact;
	private ValueAnimator animator;
	/**
	 * Keeps show() and hide() from adding the view twice or removing a view that was never added.
	 */
	private boolean shown = false;

	public ChatHeadView(Context context) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// A 70 dp square overlay that never takes key focus. TOP|LEFT gravity makes params.x and
		// params.y offsets from the screen's top-left corner.
		params = new WindowManager.LayoutParams(
				MyUtils.dpToPx(context, SIZE), MyUtils.dpToPx(context, SIZE),
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;

		ivPhoto = new CircleImageView(context);
		ivPhoto.setBorderColor(Config.getReceivedColor(context));
		addView(ivPhoto, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		tvBadge = new TextView(context);
		tvBadge.setTextColor(Color.WHITE);
		tvBadge.setGravity(Gravity.CENTER);
		GradientDrawable badgeBackground = new GradientDrawable();
		badgeBackground.setShape(GradientDrawable.OVAL);
		badgeBackground.setColor(Color.RED);
		tvBadge.setBackgroundDrawable(badgeBackground);
		int badgeSize = MyUtils.dpToPx(context, 22);
		// A 22 dp badge placed over the photo's top-right corner.
		addView(tvBadge, new LayoutParams(badgeSize, badgeSize, Gravity.TOP | Gravity.RIGHT));
		updateBadge(0);
	}

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
		if (contact == null) {
			// Without a contact, the head shows a generic mail icon on white.
			ivPhoto.setImageResource(android.R.drawable.sym_action_email);
			ivPhoto.setBackgroundColor(Color.WHITE);
		} else {
			contact.displayPhoto(ivPhoto);
		}
	}

	/**
	 * Hidden at 0.
	 */
	public void updateBadge(int count) {
		tvBadge.setText(Integer.toString(count));
		tvBadge.setVisibility(count > 0 ? VISIBLE : GONE);
	}

	public int getXPosition() {
		return params.x;
	}

	public int getYPosition() {
		return params.y;
	}

	public void moveTo(int x, int y) {
		moveTo(x, y, false);
	}

	public void moveTo(int x, int y, boolean animate) {
		moveTo(x, y, animate, null);
	}

	/**
	 * An animated move calls the listener when it ends; a plain one calls it at once.
	 */
	public void moveTo(final int x, final int y, boolean animate, final MoveToListener listener) {
		if (animator != null) {
			// Cancelling a started animator also runs its end listener, so the earlier move jumps
			// to its target and calls its callback. The new move then starts from that target.
			animator.cancel();
			animator = null;
		}
		if (!animate) {
			setPosition(x, y);
			if (listener != null) listener.onAnimationEnd();
			return;
		}
		final int fromX = params.x;
		final int fromY = params.y;
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(250);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = (Float) animation.getAnimatedValue();
				// Interpolates each axis. For example, moving from x 0 to x 100 at f 0.5 gives x
				// 50.
				setPosition(fromX + Math.round((x - fromX) * f), fromY + Math.round((y - fromY) * f));
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Lands exactly on the target whatever the rounding on the last frame was.
				setPosition(x, y);
				if (listener != null) listener.onAnimationEnd();
			}
		});
		animator.start();
	}

	private void setPosition(int x, int y) {
		params.x = x;
		params.y = y;
		if (shown) {
			// While hidden, only the params change.
			windowManager.updateViewLayout(this, params);
		}
	}

	public void show() {
		if (!shown) {
			windowManager.addView(this, params);
			shown = true;
		}
	}

	public void hide() {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		if (shown) {
			// Clearing shown lets a later show() re-add the view with the saved position.
			windowManager.removeView(this);
			shown = false;
		}
	}
}
