/*
 * Draws an ImageView whose image is tinted by a colour state list read from XML attributes or set
 * in code. The colour for the view's current drawable state is applied as a colour filter and
 * re-resolved whenever that state changes, so pressed or selected looks follow the list.
 */
package com.Obnetec.Sebastien;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	
	public TintableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.applyAttributes(context, attrs, 0);
	}
	
	public TintableImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.applyAttributes(context, attrs, defStyle);
	}
	
	private void updateTint()
	{
		if (this.tintList != null)
		{
			this.setColorFilter(this.tintList.getColorForState(this.getDrawableState(), 0), this.tintMode);
		}
	}
	
	private void applyAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		if (context != null)
		{
			try
			{
				TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
				// A resource reference is preferred and resolved through AppCompatResources;
				// otherwise a literal colour or list is read directly. A missing resource leaves
				// the view untinted.
				int tintID = array.getResourceId(0, 0);
				this.tintList = tintID != 0 ? AppCompatResources.getColorStateList(context, tintID) : array.getColorStateList(0);
				array.recycle();
				this.updateTint();
			}
			catch (Resources.NotFoundException ignore)
			{
			}
		}
	}
	
	public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode)
	{
		this.tintList = tintList;
		this.tintMode = tintMode;
		
		if (tintList != null)
		{
			// A null list clears any filter, including one applied earlier, instead of
			// re-resolving a colour.
			super.setColorFilter(this.tintList.getColorForState(this.getDrawableState(), 0), this.tintMode);
			this.invalidate();
		}
		else
		{
			super.clearColorFilter();
		}
	}
	
	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// A list that is not stateful yields the same colour in every state, so it is not
		// re-applied.
		if (this.tintList != null && this.tintList.isStateful())
		{
			this.updateTint();
		}
	}
}
