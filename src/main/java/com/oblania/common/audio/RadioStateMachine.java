package com.oblania.common.audio;

import java.util.HashMap;
import java.util.Observable;

public class RadioStateMachine extends Observable {
    public enum RadioState {
        IDLE, // idle
        RECORDING, // user is currently holding down the record button
        ENCODING, // user just released record button, we are encoding
        // audio
        SENDING, // sending audio over socket
        BEEPING, // playing beep for incoming audio message
        PLAYING, // playing audio message
        PLAYING_AND_SENDING, // playing audio message while simultaneously
        // sending audio
        BEEPING_AND_SENDING
        // playing beep to signal incoming audio while
        // simultaneously sending audio

    }

    public enum Trigger {
        RECORD, // user is holding down the record button
        END_RECORD, // user has released record button
        CANCEL_RECORD, // the recording has been cancelled
        END_ENCODING, // the audio has been encoded
        PLAY, // we have received a new audio message for playback
        END_BEEP, // the beep sound signaling an incoming audio message
        // is done
        END_PLAY, // the incoming audio message has stopped playing
        END_SEND
        // our outgoing audio message has stopped sending
    }

    private HashMap<String, RadioState> mTransitions =
            new HashMap<String, RadioState>();
    private RadioState mCurrentState = RadioState.IDLE;
    private RadioController mController;

    /**
     * Constructor. Register all of the transitions.
     */
    public RadioStateMachine() {
        addTransition(RadioState.IDLE, Trigger.RECORD, RadioState.RECORDING);
        addTransition(RadioState.IDLE, Trigger.PLAY, RadioState.BEEPING);

        addTransition(
                RadioState.RECORDING, Trigger.END_RECORD, RadioState.ENCODING);
        addTransition(
                RadioState.RECORDING, Trigger.CANCEL_RECORD, RadioState.IDLE);

        addTransition(
                RadioState.ENCODING, Trigger.END_ENCODING, RadioState.SENDING);
        addTransition(
                RadioState.ENCODING, Trigger.CANCEL_RECORD, RadioState.IDLE);

        addTransition(RadioState.SENDING, Trigger.END_SEND, RadioState.IDLE);
        addTransition(
                RadioState.SENDING, Trigger.PLAY, RadioState.BEEPING_AND_SENDING);

        addTransition(
                RadioState.BEEPING_AND_SENDING, Trigger.END_BEEP,
                RadioState.PLAYING_AND_SENDING);
        addTransition(
                RadioState.BEEPING_AND_SENDING, Trigger.END_SEND, RadioState.BEEPING);

        addTransition(
                RadioState.BEEPING, Trigger.END_BEEP, RadioState.PLAYING);
        addTransition(RadioState.PLAYING, Trigger.END_PLAY, RadioState.IDLE);

        addTransition(
                RadioState.PLAYING_AND_SENDING, Trigger.END_PLAY,
                RadioState.SENDING);
        addTransition(
                RadioState.PLAYING_AND_SENDING, Trigger.END_SEND,
                RadioState.PLAYING);
    }

    public void setController(RadioController controller) {
        mController = controller;
    }

    public RadioState getCurrentState() {
        return mCurrentState;
    }

    public boolean isRecordingEnabled() {
        return mCurrentState == RadioState.IDLE
                || mCurrentState == RadioState.RECORDING;
    }

    private String encodeTransition(RadioState start, Trigger trigger) {
        return start.toString() + "--" + trigger.toString();
    }

    private void addTransition(
            RadioState start, Trigger trigger, RadioState finish) {
        mTransitions.put(encodeTransition(start, trigger), finish);
    }

    public void triggerTransition(Trigger trigger) {
        RadioState oldState = mCurrentState;
        RadioState newState =
                mTransitions.get(encodeTransition(mCurrentState, trigger));
        if (newState != null) {
            mCurrentState = newState;
        }

        if (mCurrentState != oldState) {
            this.setChanged();
            this.notifyObservers(mCurrentState);
            if (mController != null) {
                mController.update(this, mCurrentState);
            }
        }
    }
}
