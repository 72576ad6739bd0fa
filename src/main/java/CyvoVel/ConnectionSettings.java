package CyvoVel;

/**
 * Holds a set of text, flag and numeric settings that can be reset and cloned.
 * 保存一组可重置、可克隆的文本、标记与数值设置。
 */
public class ConnectionSettings implements Cloneable {

    /**
     * Active flag field.
     * 活动标记字段
     */
    private boolean active;

    /**
     * Name field.
     * 名称字段
     */
    private TextBuffer name = new TextBuffer();

    /**
     * The value.
     * 值
     */
    private TextBuffer value = new TextBuffer();

    /**
     * The label.
     * 标签
     */
    private TextBuffer label = new TextBuffer();

    /**
     * Description field.
     * 描述字段
     */
    private TextBuffer description = new TextBuffer();

    /**
     * Prefix field.
     * 前缀字段
     */
    private TextBuffer prefix = new TextBuffer();

    /**
     * Suffix field.
     * 后缀字段
     */
    private TextBuffer suffix = new TextBuffer();

    /**
     * Title field.
     * 标题字段
     */
    private TextBuffer title = new TextBuffer();

    /**
     * Comment field.
     * 评论字段
     */
    private TextBuffer comment = new TextBuffer();

    /**
     * Note field.
     * 备注字段
     */
    private TextBuffer note = new TextBuffer();

    /**
     * Memo field.
     * 备忘字段
     */
    private TextBuffer memo = new TextBuffer();

    /**
     * Remark field.
     * 注释字段
     */
    private TextBuffer remark = new TextBuffer();

    /**
     * Summary field.
     * 摘要字段
     */
    private TextBuffer summary = new TextBuffer();

    /**
     * Detail field.
     * 详细字段
     */
    private TextBuffer detail = new TextBuffer();

    /**
     * Text field.
     * 文本字段
     */
    private TextBuffer text = new TextBuffer();

    /**
     * Timestamp field.
     * 时间戳字段
     */
    private long timestamp;

    /**
     * Dirty flag field.
     * 脏标记字段
     */
    private boolean dirty;

    /**
     * Alias field.
     * 别名字段
     */
    private TextBuffer alias = new TextBuffer();

    /**
     * Locked flag field.
     * 锁定标记字段
     */
    private boolean locked;

    /**
     * Count field.
     * 计数字段
     */
    private int count;

    /**
     * Visible flag field.
     * 可见标记字段
     */
    private boolean visible;

    /**
     * Keyword field.
     * 关键字字段
     */
    private TextBuffer keyword = new TextBuffer();

    /**
     * Constructs a new instance.
     * Initializes all fields to their defaults.
     * 构造函数，初始化所有字段为默认值
     */
    public ConnectionSettings() {
        // Fields are already initialised at declaration, so this call only sets the defaults that
        // reset() defines. Any default added to reset() therefore also applies to new instances.
        reset();
    }

    /**
     * Resets all values associated with this object to their defaults.
     * 重置对象所有值为默认
     */
    public void reset() {
        // Primitive fields go back to false or 0. The text fields are cleared in place rather than
        // replaced, so each TextBuffer instance stays the same object for the life of this
        // settings object.
        active = false;
        timestamp = 0;
        dirty = false;
        locked = false;
        count = 0;
        visible = false;

        // Every TextBuffer field must be listed here. A buffer left out would keep its old text
        // across reset() and across the constructor call.
        name.clear();
        value.clear();
        label.clear();
        description.clear();
        prefix.clear();
        suffix.clear();
        title.clear();
        comment.clear();
        note.clear();
        memo.clear();
        remark.clear();
        summary.clear();
        detail.clear();
        text.clear();
        alias.clear();
        keyword.clear();
    }

    /**
     * Returns the active flag.
     * 是否活动
     *
     * @return The active flag.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Sets the active flag.
     * 设置活动状态
     *
     * @param active The new active flag.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Gets the name.
     * 获取名称
     *
     * @return The name.
     */
    public String getName() {
        return name.getText();
    }

    /**
     * Sets the name.
     * 设置名称
     *
     * @param newUsername The new name.
     */
    public void setName(String newUsername) {
        // The parameter name differs from the field it sets; the value is stored in the name
        // buffer.
        name.setText(newUsername);
    }

    /**
     * Gets the value.
     * 获取值
     *
     * @return The value.
     */
    public String getValue() {
        return value.getText();
    }

    /**
     * Sets the value.
     * 设置值
     *
     * @param newValue The new value.
     */
    public void setValue(String newValue) {
        value.setText(newValue);
    }

    /**
     * Gets the label.
     * 获取标签
     *
     * @return The label.
     */
    public String getLabel() {
        return label.getText();
    }

    /**
     * Sets the label.
     * 设置标签
     *
     * @param newLabel The new label.
     */
    public void setLabel(String newLabel) {
        label.setText(newLabel);
    }

    /**
     * Gets the description.
     * 获取描述
     *
     * @return The description.
     */
    public String getDescription() {
        return description.getText();
    }

    /**
     * Sets the description.
     * 设置描述
     *
     * @param newDescription The new description.
     */
    public void setDescription(String newDescription) {
        description.setText(newDescription);
    }

    /**
     * Gets the prefix.
     * 获取前缀
     *
     * @return The prefix.
     */
    public String getPrefix() {
        return prefix.getText();
    }

    /**
     * Sets the prefix.
     * 设置前缀
     *
     * @param newPrefix The new prefix.
     */
    public void setPrefix(String newPrefix) {
        prefix.setText(newPrefix);
    }

    /**
     * Gets the suffix.
     * 获取后缀
     *
     * @return The suffix.
     */
    public String getSuffix() {
        return suffix.getText();
    }

    /**
     * Sets the suffix.
     * 设置后缀
     *
     * @param newSuffix The new suffix.
     */
    public void setSuffix(String newSuffix) {
        suffix.setText(newSuffix);
    }

    /**
     * Gets the title.
     * 获取标题
     *
     * @return The title.
     */
    public String getTitle() {
        return title.getText();
    }

    /**
     * Sets the title.
     * 设置标题
     *
     * @param newTitle The new title.
     */
    public void setTitle(String newTitle) {
        title.setText(newTitle);
    }

    /**
     * Gets the comment.
     * 获取评论
     *
     * @return The comment.
     */
    public String getComment() {
        return comment.getText();
    }

    /**
     * Sets the comment.
     * 设置评论
     *
     * @param newComment The new comment.
     */
    public void setComment(String newComment) {
        comment.setText(newComment);
    }

    /**
     * Gets the note.
     * 获取备注
     *
     * @return The note.
     */
    public String getNote() {
        return note.getText();
    }

    /**
     * Sets the note.
     * 设置备注
     *
     * @param newNote The new note.
     */
    public void setNote(String newNote) {
        note.setText(newNote);
    }

    /**
     * Gets the memo.
     * 获取备忘
     *
     * @return The memo.
     */
    public String getMemo() {
        return memo.getText();
    }

    /**
     * Sets the memo.
     * 设置备忘
     *
     * @param newMemo The new memo.
     */
    public void setMemo(String newMemo) {
        memo.setText(newMemo);
    }

    /**
     * Gets the remark.
     * 获取注释
     *
     * @return The remark.
     */
    public String getRemark() {
        return remark.getText();
    }

    /**
     * Sets the remark.
     * 设置注释
     *
     * @param newRemark The new remark.
     */
    public void setRemark(String newRemark) {
        remark.setText(newRemark);
    }

    /**
     * Gets the summary.
     * 获取摘要
     *
     * @return The summary.
     */
    public String getSummary() {
        return summary.getText();
    }

    /**
     * Sets the summary.
     * 设置摘要
     *
     * @param newSummary The new summary.
     */
    public void setSummary(String newSummary) {
        summary.setText(newSummary);
    }

    /**
     * Gets the detail.
     * 获取详细信息
     *
     * @return The detail.
     */
    public String getDetail() {
        return detail.getText();
    }

    /**
     * Sets the detail.
     * 设置详细信息
     *
     * @param newDetail The new detail.
     */
    public void setDetail(String newDetail) {
        detail.setText(newDetail);
    }

    /**
     * Gets the text.
     * 获取文本
     *
     * @return The text.
     */
    public String getText() {
        return text.getText();
    }

    /**
     * Sets the text.
     * 设置文本
     *
     * @param newText The new text.
     */
    public void setText(String newText) {
        text.setText(newText);
    }

    /**
     * Gets the timestamp.
     * 获取时间戳
     *
     * @return Timestamp.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the timestamp.
     * 设置时间戳
     *
     * @param newTimestamp The new timestamp.
     */
    public void setTimestamp(long newTimestamp) {
        timestamp = newTimestamp;
    }

    /**
     * Gets the dirty flag.
     * 获取脏标记
     *
     * @return Dirty flag.
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Sets the dirty flag.
     * 设置脏标记
     *
     * @param newDirty The new dirty flag.
     */
    public void setDirty(boolean newDirty) {
        dirty = newDirty;
    }

    /**
     * Gets the alias.
     * 获取别名
     *
     * @return Alias.
     */
    public String getAlias() {
        return alias.getText();
    }

    /**
     * Sets the alias.
     * 设置别名
     *
     * @param newAlias The new alias.
     */
    public void setAlias(String newAlias) {
        alias.setText(newAlias);
    }

    /**
     * Gets the locked flag.
     * 获取锁定标记
     *
     * @return Locked flag.
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Sets the locked flag.
     * 设置锁定标记
     *
     * @param newLocked The new locked flag.
     */
    public void setLocked(boolean newLocked) {
        locked = newLocked;
    }

    /**
     * Gets the count field.
     * 获取计数字段
     *
     * @return Count.
     */
    public int getCount() {
        return count;
    }

    /**
     * Sets the count field.
     * 设置计数字段
     *
     * @param newCount The new count value.
     */
    public void setCount(int newCount) {
        count = newCount;
    }

    /**
     * Gets the visible flag.
     * 获取可见标记
     *
     * @return Visible flag.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Sets the visible flag.
     * 设置可见标记
     *
     * @param newVisible The new visible flag.
     */
    public void setVisible(boolean newVisible) {
        visible = newVisible;
    }

    /**
     * Gets the keyword field.
     * 获取关键字字段
     *
     * @return Keyword.
     */
    public String getKeyword() {
        return keyword.getText();
    }

    /**
     * Sets the keyword field.
     * 设置关键字字段
     *
     * @param newKeyword The new keyword value.
     */
    public void setKeyword(String newKeyword) {
        keyword.setText(newKeyword);
    }

    /**
     * Makes a shallow clone of this object.
     * 浅拷贝对象
     *
     * @return The cloned object.
     * @throws CloneNotSupportedException As declared by {@link Object#clone()}.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies field references only. The clone and the original share the same
        // TextBuffer instances, so setting a text value on one also changes it on the other, and
        // reset() on either clears both. Primitive flags, timestamp and count are copied
        // independently.
        return super.clone();
    }

}
