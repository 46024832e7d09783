/*
 * Carries one survey question's content and settings: its type, choices, answer options, numeric
 * range, affixes and optional image, video or audio. Two id lists are derived from arrays.
 * setChoices refreshes optionIds from the choices, and getAnswerIds builds answer ids from
 * answerOptions on each call. Type starts as SINGLESELECT and answerOptions as an empty array, so
 * the type checks and answer methods work before any setter runs.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Question implements Serializable {

    private List optionList;

    /**
     * Derived from choices by updateOptionIds, and stays null until choices are set.
     */
    private List optionIds;

    private String header;

    private String description;

    private String label;

    private String imageUrl;

    private String originalBody;

    private Integer count;

    private NamedCount[] columns;

    private Choice[] choices;

    private Integer minValue;

    private Integer maxValue;

    private String suffix;

    private String prefix;

    private VideoMedia video;

    private AudioMedia audio;

    private QuestionType type = QuestionType.SINGLESELECT;

    /**
     * Must stay non-null, since hasAnswerOptions and getAnswerIds read its length.
     */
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

    public void setAudio(AudioMedia audio) {
        this.audio = audio;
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

    public void setColumns(NamedCount[] columns) {
        this.columns = columns;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    /**
     * The field is assigned first because updateOptionIds reads this.choices, not its argument.
     */
    public void setChoices(Choice[] choices) {
        this.choices = choices;

        updateOptionIds(choices);
    }

    public void setOriginalBody(String originalBody) {
        this.originalBody = originalBody;
    }

    public void setAffixes(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     * Both bounds are stored as given, and either may be null.
     */
    public void setRange(Integer min, Integer max) {
        this.minValue = min;
        this.maxValue = max;
    }

    public void setType(QuestionType type) {
        this.type = type;
    }

    public void setVideo(VideoMedia video) {
        this.video = video;
    }

    /**
     * Builds a list as long as the choices field, with each choice's id at its position and null
     * where the choice or its id is null. For example, choices [id 3, null, id 7] give [3, null,
     * 7]. The choices field must be non-null.
     */
    public void updateOptionIds(Choice[] choices) {
        Integer ids[] = new Integer[this.choices.length];

        for (int i = 0; i < this.choices.length; i++) {
            Choice option = this.choices[i];
            if (option != null && option.getId() != null) {
                ids[i] = option.getId();
            }
        }

        this.optionIds = Arrays.asList(ids);
    }

    /**
     * Returns one id per answer option, in order, as a fixed-size list. With no answer options it
     * returns a new empty ArrayList instead.
     */
    public List getAnswerIds() {
        if (this.hasAnswerOptions()) {
            Integer ids[] = new Integer[this.answerOptions.length];

            for (int i = 0; i < this.answerOptions.length; i++) {
                ids[i] = this.answerOptions[i].getAnswerChoiceId();
            }

            return Arrays.asList(ids);
        } else {
            return new ArrayList();
        }
    }

    public ChoiceSelection[] getAnswerOptions() {
        return answerOptions;
    }

    public AudioMedia getAudio() {
        return audio;
    }

    public String getDescription() {
        return description;
    }

    public List getOptionList() {
        return optionList;
    }

    public NamedCount[] getColumns() {
        return columns;
    }

    public String getLabel() {
        return label;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * An explicit count wins; otherwise the number of choices is used, so an unset count with four
     * choices gives 4. With both unset, this throws.
     */
    public Integer getCount() {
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

    public String getOriginalBody() {
        return originalBody;
    }

    /**
     * The title is the value given to setHeader.
     */
    public String getTitle() {
        return header;
    }

    public VideoMedia getVideo() {
        return video;
    }

    public List getOptionIds() {
        return optionIds;
    }

    public boolean hasAudio() {
        return audio != null;
    }

    public boolean hasImageUrl() {
        return imageUrl != null;
    }

    public boolean hasVideo() {
        return video != null;
    }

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
     * True only for MULTISELECTIMAGECOMPARISONQUESTION; a question typed IMAGECOMPARISONQUESTION
     * gives false.
     */
    public boolean isImageComparison() {
        return type == QuestionType.MULTISELECTIMAGECOMPARISONQUESTION;
    }

    public boolean isMultiSelect() {
        return type == QuestionType.MULTISELECT;
    }

    /**
     * Any one of imageUrl, video or audio is enough for routing.
     */
    public boolean hasRouting() {
        return hasImageUrl() || this.hasVideo() || this.hasAudio();
    }

    public enum QuestionType {
        MULTISELECT, SINGLESELECT, OPENENDED, RANKED, IMAGEREPLY, SCALE, GRID, IMAGECOMPARISONQUESTION, MULTISELECTIMAGECOMPARISONQUESTION
    }
}
