/*
 * Reads a raw text resource on a background AsyncTask and hands the text, a cancellation or an
 * error to a single listener. startLoading creates a LoaderAsyncTask, which reads the resource,
 * joins its lines and turns literal backslash-n pairs into line breaks. Its callbacks clear the
 * loading flag and pick the listener method to call. Every access to isLoading, listener, context
 * and loader goes through the shared lock object, because the background read and the main-thread
 * callbacks touch the same fields.
 */
package com.torlarel.android.WaynMeetPeople.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TxtResourcesFileLoader {
	//---------------------Listener Interface---------------------
    public interface TxtResourcesFileLoaderListener
    {
    	void loaded(String content); //- text file loaded successfully 
    	void canceled(); //- loading was cancelled
    	void error(); //- some error occurred during loading
    }
    //-----------------------------------------------------------
    
	public Object lock = new Object();
	/**
	 * Set by startLoading and cleared only in onPostExecute or onCancelled, so at most one task
	 * runs per loader until a callback fires.
	 */
	private boolean isLoading = false;

	private Context context;
	private int fileResourceId;
	private TxtResourcesFileLoaderListener listener;
	private LoaderAsyncTask loader;

    public TxtResourcesFileLoader(Context context, int fileResourceId)
    {
            this.context = context;
            this.fileResourceId = fileResourceId;
    }

    public void setListener(TxtResourcesFileLoaderListener listener)
    {
            synchronized(lock)
            {
                    this.listener = listener;
            }
    }

    /**
     * Returns true only when a new task was started. While one is still in flight it returns false
     * and does nothing. AsyncTask.execute must be called on the main thread.
     */
    public boolean startLoading()
    {
    	boolean result = false;
    	
    	synchronized(lock)
    	{
	        if(!isLoading)
	        {
	        	isLoading = true;
	        	loader = new LoaderAsyncTask();
	        	loader.execute();
	        	result = true;
	        }
    	}
    	
    	return result;
    }

    /**
     * Cancelling does not clear isLoading at once; that happens in onCancelled, which then reports
     * canceled() instead of loaded or error.
     */
    public void cancelLoading()
    {
    	synchronized(lock)
    	{
	        if(loader != null)
	        	loader.cancel(true);
    	}
    }

    public boolean isLoading()
    {
    	synchronized(lock)
    	{
    		return isLoading;
    	}
    }

    /**
     * Once context and listener are null, a read that is still running finishes with no listener
     * to notify.
     */
    public void cleanup()
    {
    	synchronized(lock)
    	{
	        if(loader != null)
	        	loader.cancel(true);
	        
	        //release object references
	        loader = null;
	        context = null;
	        listener = null;
    	}
    }
    
    private class LoaderAsyncTask extends AsyncTask<Void, Void, String>
    {
    	@Override
    	protected String doInBackground(Void... params)
    	{
    		// Context is read under the lock because cleanup may null it from another thread; a
    		// null context gives a null result.
    		Context ctx;
    		synchronized(lock)
    		{
    			ctx = TxtResourcesFileLoader.this.context;
    		}
    		if(ctx == null)
    			return null;
    		InputStream is = ctx.getResources().openRawResource(fileResourceId);
    		BufferedReader br = new BufferedReader(new InputStreamReader(is));
    		
    		StringBuffer sb = new StringBuffer();
			boolean success = false;
			String line;
			
    		try
    		{
				// readLine drops line terminators, so lines are joined with no separator and
				// breaks must come from escaped sequences.
				while((line = br.readLine()) != null)
				{
					// Throwing sends a cancelled read through the catch, leaving success false.
					if(isCancelled())
						throw new IOException();
					sb.append(line);
				}
				success = true;
    		}
			catch(IOException e){}
    		finally
    		{
    			try{is.close();}
    			catch(IOException e){}
    			try{br.close();}
    			catch(IOException e){}
    		}
    		
    		// Newline pairs are replaced before lone backslashes; in the other order they would be
    		// lost. For example, a raw line Hi\nyou\ becomes "Hi", a line break, then "you ".
    		return success ? sb.toString().replace("\\n", "\n").replace('\\', ' ') : null;
    	}
    	
    	@Override
        protected void onPostExecute(String result)
    	{
            // Runs on the main thread only for tasks that were not cancelled; a null result
            // (failed read or no context) is reported as error().
            synchronized(lock)
            {
                    isLoading = false;
                    
                    if(listener != null)
                    {
                    	if(result != null)
                    		listener.loaded(result);
                    	else
                    		listener.error();
                    }
            }
    	}

    	@Override
        protected void onCancelled(String result)
    	{
            synchronized(lock)
            {
                    isLoading = false;
                    
                    if(listener != null)
                            listener.canceled();
            }
    	}
    }

}
