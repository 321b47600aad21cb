package com.galroro.util;

// Wrapper for the HttpTask.
public abstract class GalroroTask<Params, Progress, Result> extends HttpTask<Params, Progress, Result>
{
	
}
