package com.renrinex.jaltalio;

import app.model.Jaltalio;
import app.model.Choice;
import app.model.Question;

/**
 * Builds the submitter for an Jaltalio's next question; clickedChoice may be empty.
 */
interface JaltaLioSubmitterFactory {
    JaltaLioInteractionActivity.AnswerSubmitter newInteraction(Jaltalio jaltalio, Question next, Choice... clickedChoice);
}
