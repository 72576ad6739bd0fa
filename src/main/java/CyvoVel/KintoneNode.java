/*
 * Holds one node's item with its display text, name, description, count, code, index and status
 * text, and reports text changes made through setText to the owner given at construction, if any.
 */
package CyvoVel;

import java.util.Objects;

/**
 * <p>ノードの内部表現クラスを表します。</p>
 */
public class KintoneNode extends XmlDocumentBase {
	NodeItem item = null;

	String name = "";

	/**
	 * 説明文.
	 */
	String description = "";

	int count = 0;

	String text = "";

	String code = "";

	int index = 0;

	String statusText = "Available.";

	NodeOwner owner = null;

	/**
	 * コンストラクタ。
	 * @param owner オーナー
	 */
	public KintoneNode(final NodeOwner owner) {
		text = "";
		item = null;
		description = "";
		name = "";
		count = 0;
		this.owner = owner;
	}

	/**
	 * コンストラクタ。
	 */
	public KintoneNode() {
		this(null);
	}

	/**
	 * Equality compares only the item, and a NodeItem counts as equal directly. hashCode follows
	 * the item as well.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof KintoneNode) {
			return Objects.equals(item, ((KintoneNode) obj).item);
		} else if (obj instanceof NodeItem) {
			return Objects.equals(item, obj);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(item);
	}

	public String getText() {
		return text;
	}

	public String getItemName() {
		// Throws NullPointerException while item is still its default null.
		return item.name;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public void setText(final String text) {
		this.text = text;
		// Only text changes notify the owner; setDescription and direct field writes do not.
		if (owner != null) {
			owner.nodeChanged(this);
		}
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
