/*
 * Loads a document through the engine's database utility, resolving a String source to a
 * descriptor first. It collects the records produced by registering a listener on the engine
 * before the load starts, and getResults reads them afterwards.
 */
package CyvoVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/* Task for Document Load.
 */
class DocumentLoadTask extends LoadTask {

    private RecordCollector collector;

    public DocumentLoadTask(LoadEngine engine, DbUtil dbUtil, Object source,
                Hashtable dbi) {

        super(engine, dbUtil, source, dbi);
    }

    @Override public void execute() throws Exception {
        
        DocumentDescriptor td = null;
        
        if (source instanceof String) {
            td = dbUtil.findDescriptor((String) source);
        }
        // The listener is added only when a load will actually run, so an unknown name leaves
        // collector null.
        if ( (td != null) || (source instanceof DocumentInput)) {
            collector = new RecordCollector();
            ((DocumentEngine)engine).getListeners().addListener(new CollectorListener(collector));
        }
        if (source instanceof DocumentInput) {
            dbUtil.load(engine, (DocumentInput) source, dbInfo);
        } else {
            if (td != null) {
                dbUtil.load(engine, td, dbInfo);
            }
        }
    }

    @Override public List<LoadRecord> getResults() throws Exception {

        List<LoadRecord> list = null;
        
        if (collector != null) {
            list = collector.getRecords();
        }
        // Never null: an empty list when nothing was collected.
        return (list == null) ? new ArrayList<LoadRecord>() : list;
    }

}
