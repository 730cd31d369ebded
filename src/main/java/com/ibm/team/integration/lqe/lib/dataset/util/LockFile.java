/*
 * lock() opens the file in the given mode, takes its channel and asks for a non-blocking exclusive
 * lock over the whole range. It returns false, rather than waiting, when another holder has it.
 * unlock closes and releases everything and can delete the file; the object can then lock again.
 */
package com.ibm.team.integration.lqe.lib.dataset.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Holds an exclusive lock over the whole file. All state changes synchronise on the
 * instance.
 */
public class LockFile
{
	protected final File _lockfile;
	protected final String _mode;
	protected RandomAccessFile _file;
	protected FileChannel _channel;
	protected FileLock _lock;

	/**
	 * The mode is passed unchanged to RandomAccessFile, e.g. "rw" or "rws".
	 */
	public LockFile(File lockfile, String mode)
	{
		if (lockfile == null)
		{
			throw new IllegalArgumentException("lockfile must not be null");
		}
		if (mode == null)
		{
			throw new IllegalArgumentException("mode must not be null");
		}
		_lockfile = lockfile;
		_mode = mode;
	}

	public File getFile()
	{
		return _lockfile;
	}

	public synchronized boolean isLocked()
	{
		// A lock stops being valid once it is released or its channel is closed.
		if (_lock != null && _lock.isValid())
			return true;
		else
			return false;
	}

	public synchronized boolean isShared()
	{
		return (isLocked()) ? _lock.isShared() : false;
	}

	public synchronized boolean isExclusive()
	{
		return (isLocked()) ? !_lock.isShared() : false;
	}

	public synchronized boolean exists()
	{
		return getFile().exists();
	}

	public synchronized boolean lock() throws IOException
	{
		// An already valid lock returns true without reopening the file.
		if (isLocked())
			return true;

		// Clears handles left by an earlier failed or invalidated attempt so they are not leaked.
		unlock(false);

		_file = new RandomAccessFile(_lockfile, _mode);
		_channel = _file.getChannel();
		// tryLock returns null when another program holds an overlapping lock; isLocked then gives
		// false, while the file and channel stay open until unlock.
		_lock = _channel.tryLock(0, Long.MAX_VALUE, false);
		return isLocked();
	}

	/**
	 * Each close or release error is ignored and every field is nulled in finally, so unlock can
	 * be called repeatedly and after partial failures.
	 */
	public synchronized void unlock(boolean delete)
	{
		if (_file != null)
		{
			try
			{
				_file.close();
			}
			catch (Exception e)
			{
				// ignore
			}
			finally
			{
				_file = null;
			}
		}
		if (_lock != null)
		{
			try
			{
				_lock.release();
			}
			catch (Exception e)
			{
				// ignore
			}
			finally
			{
				_lock = null;
			}
		}
		if (_channel != null)
		{
			try
			{
				_channel.close();
			}
			catch (Exception e)
			{
				// ignore
			}
			finally
			{
				_channel = null;
			}
		}
		if (delete)
		{
			// The boolean result of delete is not checked.
			_lockfile.delete();
		}
	}

}
