package com.evbenex.tcc.phonesystem.ciscoucm;

public class RunnableFactory implements ICreateRunnable {

    @Override
    public Runnable createRunnable(Runnable runnable) {
        return runnable;
    }

}
