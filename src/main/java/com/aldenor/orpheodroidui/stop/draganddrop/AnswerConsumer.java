package com.aldenor.orpheodroidui.stop.draganddrop;

/**
 * Drop target of an answer: AnswerDropListener accepts a drag while the target is free and hands
 * it the dropped answer's index.
 */
public interface AnswerConsumer {

    /**
     * Whether the target can still take an answer.
     */
    boolean isFree();

    boolean isRightAnswer(int answerIndex);

    /**
     * Called with the dropped answer's index once the drop is accepted.
     */
    void consumeAnswer(int index);
}
