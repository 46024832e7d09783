/*
 * A DelegatingSection that ignores the question container it is given and does nothing on reset.
 */
package com.renrinex.jaltalio;

import android.widget.LinearLayout;

class EmptyLayoutHolder extends DelegatingSection
{
	EmptyLayoutHolder(QuestionWidget questionWidget)
	{
		super(questionWidget);
	}

	@Override
	void setQuestionContainer(LinearLayout questionContainer)
	{ }

	@Override
	public void reset()
	{ }
}
