package com.galroro.util;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Compatibility methods to apply shared preferences with apply() if
 * possible, otherwise with commit().
 */
public class SharedPreferencesCompat
{
    /**
     * Looked up once when the class loads. It is null when Editor has no apply method.
     */
    private static final Method sApplyMethod = findApplyMethod();

    private static Method findApplyMethod()
    {
        Method method = null;
        try
        {
            method = SharedPreferences.Editor.class.getMethod( "apply" );
        }
        catch( NoSuchMethodException e )
        {
            // Method does not exist
        }
        return method;
    }

    /**
     * Will apply a shared preferences editor with apply() if possible, otherwise falling back to a commit.
     * @param editor The editor to apply
     */
    public static void apply( SharedPreferences.Editor editor )
    {
        boolean applied = false;
        // If apply is missing or the reflective call fails, commit still writes the edit,
        // synchronously.
        if( sApplyMethod != null )
        {
            try
            {
                sApplyMethod.invoke( editor );
                applied = true;
            }
            catch( InvocationTargetException unused )
            {
                // Fall through
            }
            catch( IllegalAccessException unused )
            {
                // Fall through
            }
        }
        if( !applied )
        {
            editor.commit();
        }
    }
 }
