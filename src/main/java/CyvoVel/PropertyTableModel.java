package CyvoVel;

import javax.swing.table.AbstractTableModel;

/**
 * Table model listing property names and values
 */
class PropertyTableModel extends AbstractTableModel {
	private static final int NAME_COLUMN = 0;
	private static final int VALUE_COLUMN = 1;

	private PropertyList properties;
	private RowSource rowSource;
	private EditListener editListener;

	/**
	 * Create a new table model based on the specified properties
	 * @param properties collection of properties to display in the table model
	 */
	public PropertyTableModel(PropertyList properties, RowSource rowSource) {
		this.properties = properties;
        this.rowSource = rowSource;
	}

	public void setEditListener(EditListener listener) {
		this.editListener = listener;
	}

	public int getRowCount() {
		return rowSource.getRowCount();
	}

	public int getColumnCount() {
		return 2;
	}

	public String getColumnName(int column) {
		if (column == NAME_COLUMN) { return "Property Name"; }
		return "Property Value";
	}

	public Class getColumnClass(int column) {
		if (column == NAME_COLUMN) { return PropertyLabel.class; }
		return PropertyValue.class;
	}

	/**
	 * Editable labels allow editing of the name column only; all other rows allow editing of the
	 * value column only. The listener is told about every check.
	 */
	public boolean isCellEditable(int row, int column) {
		Object item = properties.getItem(row);
		if (item == null) { return false; }

		boolean editable = false;

		String name = "";
		if (item instanceof PropertyLabel.FixedLabel) {
			editable = false;
			name = ((PropertyLabel.FixedLabel)item).text;
		} else if (item instanceof PropertyLabel.EditableLabel) {
			editable = true;
			name = ((PropertyLabel.EditableLabel)item).text;
		}

		if (editListener != null) {
			editListener.editChecked(editable, name);
		}

		if (editable) {
			return column == NAME_COLUMN;
		}
		return column == VALUE_COLUMN;
	}

	/**
	 * The name column gives the row's PropertyLabel, which shows as its text.
	 */
	public Object getValueAt(int row, int column) {
		if (column == VALUE_COLUMN) { return (properties.getValue(row)); }
		return properties.getItem(row);
	}

	public void setValueAt(Object value, int row, int column) {
		if (column == VALUE_COLUMN) {
			properties.setValue(row, value);
		}
	}
}
