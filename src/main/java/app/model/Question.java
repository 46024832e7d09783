package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Type starts as SINGLESELECT. answerOptions starts as an empty array, so hasAnswerOptions and
 * getAnswerIds work before any answers are set.
 */
public class Question implements Serializable {

    private List optionList;

    private List optionIds;

    private String header;

    private String description;

    private String label;

    private String subtitle;

    private String footer;

    private Integer count;

    private NamedCount[] extras;

    private Choice[] choices;

    private Integer minValue;

    private Integer maxValue;

    private String suffix;

    private String prefix;

    private VideoMedia condition;

    private TokenHolder branch;

    private QuestionType type = QuestionType.SINGLESELECT;

    private ChoiceSelection[] answerOptions = new ChoiceSelection[0];

    public boolean isOpenEnded() {
        return type == QuestionType.OPENENDED;
    }

    public boolean isRanked() {
        return type == QuestionType.RANKED;
    }

    public boolean isScale() {
        return type == QuestionType.SCALE;
    }

    public void setAnswerOptions(ChoiceSelection[] answers) {
        answerOptions = answers;
    }

    public void setBranch(TokenHolder branch) {
        this.branch = branch;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOptionList(List optionList) {
        this.optionList = optionList;
    }

    public void setExtras(NamedCount[] extras) {
        this.extras = extras;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setChoices(Choice[] choices) {
        this.choices = choices;

        // Must come after the assignment, because the ids are built from this.choices.
        updateOptionIds(choices);
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setAffixes(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    public void setRange(Integer min, Integer max) {
        this.minValue = min;
        this.maxValue = max;
    }

    public void setType(QuestionType type) {
        this.type = type;
    }

    public void setCondition(VideoMedia condition) {
        this.condition = condition;
    }

    /**
     * Reads this.choices, so it needs choices assigned and non-null. Each id keeps its position,
     * and a null choice or id leaves a null slot. For example, choices with ids 7, none, 9 give
     * [7, null, 9].
     */
    public void updateOptionIds(Choice[] choices) {
        Integer ids[] = new Integer[this.choices.length];

        for (int i = 0; i < this.choices.length; i++) {
            Choice option = this.choices[i];
            if (option != null && option.getId() != null) {
                ids[i] = option.getId();
            }
        }

        // Arrays.asList returns a fixed-size list, so callers that add or remove get
        // UnsupportedOperationException.
        this.optionIds = Arrays.asList(ids);
    }

    /**
     * Gives the question id of each selected answer in answer order, or an empty list when there
     * are none.
     */
    public List getAnswerIds() {
        if (this.hasAnswerOptions()) {
            Integer ids[] = new Integer[this.answerOptions.length];

            for (int i = 0; i < this.answerOptions.length; i++) {
                ids[i] = this.answerOptions[i].getQuestionId();
            }

            return Arrays.asList(ids);
        } else {
            return new ArrayList();
        }
    }

    public ChoiceSelection[] getAnswerOptions() {
        return answerOptions;
    }

    public TokenHolder getBranch() {
        return branch;
    }

    public String getDescription() {
        return description;
    }

    public List getOptionList() {
        return optionList;
    }

    public NamedCount[] getExtras() {
        return extras;
    }

    public String getLabel() {
        return label;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Integer getCount() {
        // Without an explicit count, this is the number of choices. If both count and choices are
        // null, it throws.
        return count == null ? choices.length : count;
    }

    public String getSuffix() {
        return suffix;
    }

    public Integer getMaxValue() {
        return maxValue;
    }

    public String getPrefix() {
        return prefix;
    }

    public Integer getMinValue() {
        return minValue;
    }

    public Choice[] getChoices() {
        return choices;
    }

    public String getFooter() {
        return footer;
    }

    public String getTitle() {
        return header;
    }

    public VideoMedia getCondition() {
        return condition;
    }

    public List getOptionIds() {
        return optionIds;
    }

    public boolean hasBranch() {
        return branch != null;
    }

    public boolean hasSubtitle() {
        return subtitle != null;
    }

    public boolean hasCondition() {
        return condition != null;
    }

    /**
     * Relies on answerOptions being non-null, which holds unless setAnswerOptions is given null.
     */
    public boolean hasAnswerOptions() {
        return answerOptions.length != 0;
    }

    public boolean isGrid() {
        return type == QuestionType.GRID;
    }

    public boolean isImageReply() {
        return type == QuestionType.IMAGEREPLY;
    }

    /**
     * Matches only the multi-select variant, not IMAGECOMPARISONQUESTION.
     */
    public boolean isImageComparison() {
        return type == QuestionType.MULTISELECTIMAGECOMPARISONQUESTION;
    }

    public boolean isMultiSelect() {
        return type == QuestionType.MULTISELECT;
    }

    /**
     * Any one of subtitle, condition or branch is enough for routing.
     */
    public boolean hasRouting() {
        return hasSubtitle() || this.hasCondition() || this.hasBranch();
    }

    public enum QuestionType {
        MULTISELECT, SINGLESELECT, OPENENDED, RANKED, IMAGEREPLY, SCALE, GRID, IMAGECOMPARISONQUESTION, MULTISELECTIMAGECOMPARISONQUESTION
    }
}
