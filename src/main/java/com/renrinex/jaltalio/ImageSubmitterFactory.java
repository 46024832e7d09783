package com.renrinex.jaltalio;

import app.model.Jaltalio;
import app.model.Choice;
import app.model.Question;

/**
 * Builds a photo answer's submitter for a question. Callers may pass zero or more selected choices.
 */
interface ImageSubmitterFactory {
    JaltaLioInteractionActivity.ImageSubmitter create(Jaltalio jaltalio, Question question, Choice... selection);
}
