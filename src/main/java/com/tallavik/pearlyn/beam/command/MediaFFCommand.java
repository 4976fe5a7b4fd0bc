package com.tallavik.pearlyn.beam.command;

import com.tallavik.pearlyn.beam.utils.Action;

/**
 * perform does nothing: it sends no key and gives no buzz.
 */
public class MediaFFCommand implements ICommand {

    private static boolean pressed = false;

    @Override
    public void perform(Action action, int state) {

    }
}
