/*
 * ActionManager invokes this callback with the registered Action and a key state.
 */
package com.tallavik.pearlyn.beam.command;

import com.tallavik.pearlyn.beam.utils.Action;

public interface ICommand {

    public void perform(Action action, int state);
}
