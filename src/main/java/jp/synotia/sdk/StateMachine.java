/*
 * Keeps a single current state shared by every State built from the same root.
 */
package jp.synotia.sdk;

/**
 * 状態遷移。現在の状態を一つ持ちます
 */
class StateMachine {
    private State mCurrentState = null;

    static class State {
        private StateMachine mMachine;

        public State() {
            mMachine = new StateMachine();
            mMachine.mCurrentState = this;
        }

        public State(State parent) {
            mMachine = parent.mMachine;
        }

        protected void transitTo(State nextState) {
            // The next state joins this machine before becoming current; transitToFinalState
            // instead sets current to null.
            nextState.mMachine = mMachine;
            mMachine.mCurrentState = nextState;
        }

        protected void transitToFinalState() {
            mMachine.mCurrentState = null;
        }
    }
}
