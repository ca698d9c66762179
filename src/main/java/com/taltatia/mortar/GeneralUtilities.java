package com.taltatia.mortar;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;

public class GeneralUtilities
{
    /**
     * Calls a static method by class name. The first half of typesThenArgs are the parameter
     * types, the second half the arguments. A class that is not in the build skips the call
     * quietly and gives null; any other failure is logged and gives null.
     */
    public static Object CallStaticClassMethod(String className, String methodName, Object... typesThenArgs)
    {
        // An odd length drops the last element: five items give two types and two arguments.
        int count = typesThenArgs.length / 2;
        Class<?>[] types = new Class<?>[count];
        Object[] args = new Object[count];
        for (int i = 0; i < count; i++)
        {
            // A non-Class in the first half throws ClassCastException to the caller, because this
            // loop runs before the try.
            types[i] = (Class<?>) typesThenArgs[i];
            args[i] = typesThenArgs[count + i];
        }
        
        try
        {
            // getMethod matches public methods and exact types, so int.class and Integer.class
            // differ. A non-static method fails on the null target and is logged.
            return Class.forName(className).getMethod(methodName, types).invoke(null, args);
        }
        catch (ClassNotFoundException e)
        {
            // This null cannot be told apart from a void method's result or a null that the method
            // returned.
            return null;
        }
        catch (InvocationTargetException e)
        {
            // getCause logs the called method's own exception rather than the wrapper.
            Log.w("taltatia.Mortar", className + "." + methodName + " failed: " + e.getCause());
        }
        catch (Exception e)
        {
            Log.w("taltatia.Mortar", "Cannot call " + className + "." + methodName + ": " + e);
        }
        return null;
    }
}
