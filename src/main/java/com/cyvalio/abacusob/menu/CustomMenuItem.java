package com.cyvalio.abacusob.menu;

/**
 * One option of a CustomMenu: its caption, icon, id, and whether it can be selected.
 */
public class CustomMenuItem
{
	private String mCaption;
	private int mImageResourceId;
	private int mId;
	private boolean mEnabled = true;

	public String getCaption()
	{
		return mCaption;
	}

	public void setCaption(String caption)
	{
		mCaption = caption;
	}

	public int getImageResourceId()
	{
		return mImageResourceId;
	}

	public void setImageResourceId(int imageResourceId)
	{
		mImageResourceId = imageResourceId;
	}

	public int getId()
	{
		return mId;
	}

	public void setId(int id)
	{
		mId = id;
	}

	public boolean isEnabled()
	{
		return mEnabled;
	}

	public void setEnabled(boolean enabled)
	{
		mEnabled = enabled;
	}
}
