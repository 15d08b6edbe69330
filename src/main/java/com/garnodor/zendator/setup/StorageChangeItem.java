/*
 * Holds one storage choice for the storage list: the directory, whether it counts as internal
 * storage, and whether its radio button is checked.
 */
package com.garnodor.zendator.setup;

import java.io.File;

public class StorageChangeItem
{
	private File mDirectory;
	private boolean mIsInternal;
	private boolean mIsChecked;
	
	public StorageChangeItem()
	{
		// Leaves the directory null and the item unchecked; set a directory before the adapter
		// binds it.
		this(null, false);
	}
	
	public StorageChangeItem(File directory, boolean isInternal)
	{
		mDirectory = directory;
		mIsInternal = isInternal;
		mIsChecked = false;
	}
	
	public File getDirectory()
	{
		return mDirectory;
	}
	
	public void setDirectory(File directory)
	{
		mDirectory = directory;
	}

	public boolean getIsInternal()
	{
		return mIsInternal;
	}

	public void setIsInternal(boolean isInternal)
	{
		mIsInternal = isInternal;
	}
	
	public boolean getIsChecked()
	{
		return mIsChecked;
	}
	
	public void setIsChecked(boolean isChecked)
	{
		mIsChecked = isChecked;
	}
}
