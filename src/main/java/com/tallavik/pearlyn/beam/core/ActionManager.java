/*
 * Singleton registry mapping each Action to one ICommand. Callers register commands, then trigger
 * an action to run its command with a key state.
 */
package com.tallavik.pearlyn.beam.core;

import com.tallavik.pearlyn.beam.command.ICommand;
import com.tallavik.pearlyn.beam.utils.Action;

import java.util.HashMap;

public class ActionManager {
    private static ActionManager instance = null;
    /**
     * Map lookups depend on Action's equals and hashCode.
     */
    private HashMap<Action, ICommand> mActionList = null;

    protected ActionManager() {
        mActionList = new HashMap<Action, ICommand>();
    }

    /**
     * Created lazily on the first call, and the same instance is returned afterwards.
     */
    public static ActionManager getInstance() {
        if (instance == null)
            instance = new ActionManager();
        return instance;
    }

    public void register(Action action, ICommand command) {
        if (action == null || command == null)
            throw new IllegalArgumentException();
        // Registering an action again replaces its earlier command.
        mActionList.put(action, command);
    }

    /**
     * Passes -1 as the state, which no latched command treats as an up.
     */
    public void trigger(Action action) {
        if (action == null)
            throw new IllegalArgumentException();
        // An unregistered action is ignored silently rather than throwing.
        if (mActionList.containsKey(action))
            mActionList.get(action).perform(action, -1);
    }

    public void trigger(Action action, int state) {
        if (action == null)
            throw new IllegalArgumentException();
        // Same as the one-argument trigger but forwards the given state, for example 0 for down
        // and 1 for up.
        if (mActionList.containsKey(action))
            mActionList.get(action).perform(action, state);
    }
}
