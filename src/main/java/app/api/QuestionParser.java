/*
 * Converts a question JSON object into a Question. parseQuestion reads the required body and
 * answerChoices, then fills each optional section only when its key is present. Each answer choice
 * comes from the held AnswerChoiceParser and each answers entry from parseAnswer. A required key
 * that is missing or of the wrong type throws JSONException, which aborts the whole question.
 */
package app.api;

import app.model.Choice;
import app.model.ChoiceSelection;
import app.model.NamedCount;
import app.model.Question;
import app.model.AudioMedia;
import app.model.VideoMedia;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class QuestionParser {

    /**
     * Builds every entry of answerChoices; passing a ResultAnswerChoiceParser yields
     * WeightedChoice objects carrying count and percentage.
     */
    private final AnswerChoiceParser answerChoiceParser;

    QuestionParser() {
        this.answerChoiceParser = new AnswerChoiceParser();
    }

    QuestionParser(AnswerChoiceParser answerChoiceParser) {
        this.answerChoiceParser = answerChoiceParser;
    }


    /**
     * answerChoiceId, body and isValid are required; gridChoices, nextQuestionId and imageUrl are
     * copied only when present.
     */
    private ChoiceSelection parseAnswer(JSONObject json) throws JSONException {
        ChoiceSelection answer = new ChoiceSelection();
        answer.setAnswerChoiceId(json.getInt("answerChoiceId"));
        answer.setBody(json.getString("body"));
        answer.setValid(json.getBoolean("isValid"));

        if (json.has("gridChoices")) {
            final JSONArray gridChoices = json.getJSONArray("gridChoices");
            final int gridChoicesSize = gridChoices.length();
            final Integer[] choiceIds = new Integer[gridChoicesSize];
            for (int z = 0; z < gridChoicesSize; z++) {
                // optInt yields 0 for an element that is not a number, so the array keeps one
                // entry per grid choice.
                choiceIds[z] = gridChoices.optInt(z);
            }
            answer.setChoiceIds(choiceIds);
        }

        if (json.has("nextQuestionId")) {
            answer.setNextQuestionId(json.getInt("nextQuestionId"));
        }

        if (json.has("imageUrl")) {
            answer.setImageUrl(json.getString("imageUrl"));
        }

        return answer;
    }

    /**
     * Keeps the JSON order; one malformed element throws and no array is returned.
     */
    private Choice[] parseAnswerChoices(JSONArray answerChoices) throws JSONException {
        final int length = answerChoices.length();
        Choice[] choices = new Choice[length];
        for (int i = 0; i < length; i++) {
            choices[i] = answerChoiceParser.parseAnswerChoice(answerChoices.getJSONObject(i));
        }
        return choices;
    }


    public Question parseQuestion(JSONObject json) throws JSONException {
        Question question = new Question();

        question.setHeader(json.getString("body"));
        question.setChoices(parseAnswerChoices(json.getJSONArray("answerChoices")));

        if (json.has("originalBody")) {
            question.setOriginalBody(json.optString("originalBody"));
        }

        if (json.has("imageUrl")) {
            question.setImageUrl(json.getString("imageUrl"));
        }

        // Once a video object is present, url, previewUrl and thumbnailUrl are all required.
        if (json.has("video")) {
            JSONObject videoData = json.getJSONObject("video");
            String url = videoData.getString("url");
            String previewUrl = videoData.getString("previewUrl");
            String thumbnailUrl = videoData.getString("thumbnailUrl");
            question.setVideo(new VideoMedia(url, previewUrl, thumbnailUrl));
        }

        if (json.has("audio")) {
            JSONObject audioData = json.getJSONObject("audio");
            String url = audioData.getString("url");
            question.setAudio(new AudioMedia(url));
        }

        if (json.has("answers")) {
            JSONArray answers = json.getJSONArray("answers");
            final int answersSize = answers.length();
            ChoiceSelection[] choiceSelections = new ChoiceSelection[answersSize];
            for (int z = 0; z < answersSize; z++) {
                choiceSelections[z] = parseAnswer(answers.getJSONObject(z));
            }

            question.setAnswerOptions(choiceSelections);
        }

        // A column's id is stored as the NamedCount count and its body as the name, so id 2 with
        // body Often gives name Often, count 2.
        if (json.has("grid")) {
            final JSONObject gridChildObj = json.getJSONObject("grid");
            final JSONArray columns = gridChildObj.getJSONArray("columns");
            final NamedCount[] columnChoices = new NamedCount[columns.length()];
            for (int y = 0; y < columns.length(); y++) {
                NamedCount columnChoice = new NamedCount();
                final JSONObject currColObj = columns.getJSONObject(y);
                final int id = currColObj.getInt("id");
                final String name = currColObj.getString("body");
                columnChoice.setName(name);
                columnChoice.setCount(id);
                columnChoices[y] = columnChoice;
            }
            question.setColumns(columnChoices);
        }

        // min and max are required inside range; the labels are set only when both exist, so a
        // lone minLabel is ignored.
        if (json.has("range")) {
            final JSONObject range = json.getJSONObject("range");
            question.setRange(range.getInt("min"), range.getInt("max"));
            if (range.has("minLabel") && range.has("maxLabel")) {
                question.setAffixes(range.getString("minLabel"), range.getString("maxLabel"));
            }
        }

        // The type is set only when questionType is present; any text not listed becomes
        // SINGLESELECT, while an absent key leaves the type unset here.
        if (json.has("questionType")) {
            final String questionType = json.getString("questionType");
            if ("OpenEndedQuestion".equals(questionType)) {
                question.setType(Question.QuestionType.OPENENDED);
            } else if ("MultiSelectQuestion".equals(questionType)) {
                question.setType(Question.QuestionType.MULTISELECT);
            } else if ("RankingQuestion".equals(questionType)) {
                question.setType(Question.QuestionType.RANKED);
            }  else if ("PhotoResponseQuestion".equals(questionType)) {
                question.setType(Question.QuestionType.IMAGEREPLY);
            } else if ("ScaleQuestion".equals(questionType)) {
                question.setType(Question.QuestionType.SCALE);
            } else if ("GridSingleSelectQuestion".equals(questionType)) {
                question.setType(Question.QuestionType.GRID);
            }  else if ("ImageComparisonQuestion".equals(questionType)) {
                question.setType(Question.QuestionType.IMAGECOMPARISONQUESTION);
            } else if ("MultiSelectImageComparisonQuestion".equals(questionType)) {
                question.setType(Question.QuestionType.MULTISELECTIMAGECOMPARISONQUESTION);
            } else {
                question.setType(Question.QuestionType.SINGLESELECT);
            }
        }

        if (json.has("description")) {
            question.setDescription(json.getString("description"));
        }

        if (json.has("maxChoices")) {
            question.setCount(json.getInt("maxChoices"));
        }

        return question;
    }
}
