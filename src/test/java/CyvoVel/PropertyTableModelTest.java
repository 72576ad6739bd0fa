package CyvoVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import cdata.jdbc.kintone.KintoneDriver;

/**
 * The driver's connection properties in a JTable shown on a display: under CI, .ci/run starts
 * Xvfb and exports DISPLAY; elsewhere the test waits for a display.
 */
class PropertyTableModelTest {

  @Test
  void showsDriverPropertiesAndTakesAnEdit() throws Exception {
    // With no display the test is skipped, unless CI is "true", where a display is provided.
    assumeTrue(!GraphicsEnvironment.isHeadless() || "true".equals(System.getenv("CI")), "no display");
    DriverPropertyInfo[] infos = new KintoneDriver().getPropertyInfo(
        "jdbc:kintone:URL=http://127.0.0.1:1;User=alice", new Properties());
    PropertyList properties = new PropertyList(infos);
    PropertyTableModel model = new PropertyTableModel(properties, properties);
    List<String> checked = new ArrayList<String>();
    model.setEditListener((editable, name) -> checked.add(editable + " " + name));
    int user = 0;
    // The row index is that of "User" in infos. If "User" were absent, the loop would run past the
    // array.
    while (!infos[user].name.equals("User")) {
      user++;
    }
    final int row = user;
    // The table and frame are made and used on the event dispatch thread. Failures there reach the
    // test wrapped by invokeAndWait.
    SwingUtilities.invokeAndWait(() -> {
      JTable table = new JTable(model);
      JFrame frame = new JFrame("Connection properties");
      frame.add(new JScrollPane(table));
      frame.pack();
      frame.setVisible(true);
      try {
        assertEquals(infos.length, table.getRowCount());
        assertEquals("Property Name", table.getColumnName(0));
        assertEquals("User", shown(table, row, 0));
        assertEquals("alice", shown(table, row, 1));
        assertEquals("Password", shown(table, 0, 1));

        assertTrue(table.editCellAt(row, 1));
        ((JTextField) table.getEditorComponent()).setText("bob");
        // stopCellEditing writes "bob" into the PropertyList, which the model both shows and
        // edits.
        assertTrue(table.getCellEditor().stopCellEditing());
        assertEquals("bob", properties.getValue(row));
        assertEquals("bob", shown(table, row, 1));
        // Property names in column 0 cannot be edited.
        assertFalse(table.editCellAt(row, 0));
      } finally {
        // The frame is disposed even when an assertion fails.
        frame.dispose();
      }
    });
    // Two edit checks are recorded, and both report User as not editable.
    assertEquals(Arrays.asList("false User", "false User"), checked);
  }

  private static String shown(JTable table, int row, int column) {
    // The cell is rendered as the table would render it. The renderer is expected to be a JLabel.
    return ((JLabel) table.prepareRenderer(table.getCellRenderer(row, column), row, column)).getText();
  }
}
