package com.renrinex.jaltalio;

import app.model.Jaltalio;
import app.model.Choice;
import app.model.Question;

/**
 * Builds a submitter for one question of a form. Callers may pass zero or more selected choices.
 */
interface InteractionFactory {
    JaltaLioInteractionActivity.SurveySubmitter create(Jaltalio activeConsent, Question question, Choice... selection);
}
