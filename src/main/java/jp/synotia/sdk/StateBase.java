/*
 * Adds a display name to StateMachine.State and logs each transition through SquareLog before
 * handing it to the base state machine, including the move to the final state.
 */
package jp.synotia.sdk;

abstract class StateBase extends StateMachine.State {
    
    String mName = "";
    
    public StateBase(String name) {
        mName = name;
    }

    public StateBase(StateBase parent, String name) {
        super(parent);
        mName = name;
    }
    
    protected void transitTo(StateBase nextState) {
        SquareLog.d(false, "[STATE MACHINE] transitTo: " + nextState.mName);
        super.transitTo(nextState);
    }
    
    protected void transitToFinal() {
        SquareLog.d(false, "[STATE MACHINE] transitTo: FINAL");
        transitToFinalState();
    }
}
