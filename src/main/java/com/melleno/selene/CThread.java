package com.melleno.selene;

/**
 * A thread that carries a name, so that it can be told apart in logs and debuggers.
 */
public class CThread extends Thread
{
    public CThread(String name, Runnable runnable)
    {
        // Thread takes the runnable first and the name second, the reverse of this constructor.
        super(runnable, name);
    }
}
