package com.managers;

import com.zenmenia.ToastData;

import org.greenrobot.eventbus.EventBus;

import java.util.LinkedList;

/**
 * In-app toasts waiting their turn. dismiss() means the toast on screen is gone: the next queued
 * one is posted on the EventBus as a ToastData, which BaseActivity passes to onToastReceived.
 */
public class ToastQueue {

    private static ToastQueue instance = new ToastQueue();

    private LinkedList<ToastData> queue = new LinkedList<>();

    public static ToastQueue getInstance() {
        return instance;
    }

    public void enqueue(ToastData toast) {
        queue.add(toast);
    }

    public void dismiss() {
        ToastData next = queue.poll();
        if (next != null) {
            EventBus.getDefault().post(next);
        }
    }
}
