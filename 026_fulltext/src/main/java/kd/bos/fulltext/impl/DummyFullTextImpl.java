/*
 * Implements the updater, monitor and query contracts without touching any index or storage. Every
 * write, delete and refresh method does nothing. The monitor methods and the unsorted,
 * non-highlight query methods return empty lists, maps or arrays. Every highlight overload and
 * every overload taking sortFields returns null, so callers must handle both empty and null
 * results.
 */
package kd.bos.fulltext.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.fulltext.BatchValue;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTFilterExp;
import kd.bos.fulltext.FTRowData;
import kd.bos.fulltext.FullTextMonitor;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.fulltext.FullTextUpdater;
import kd.bos.fulltext.HighLightTags;
import kd.bos.fulltext.MatchProperty;
import kd.bos.fulltext.MonitorValue;
import kd.bos.fulltext.PropertyValue;
import kd.bos.lang.Lang;

/*
 * 不做任何事情的实现
 */
public class DummyFullTextImpl implements FullTextUpdater, FullTextMonitor, FullTextQuery {

    /**
     * Returns the shared immutable empty list, so a caller that tries to add to the result gets an
     * UnsupportedOperationException.
     */
    @Override
    public List<MonitorValue> getMonitorValue(String ename, MatchProperty mp) {
        return Collections.emptyList();
    }

    /**
     * All property, insert, update and delete calls are accepted and discarded; nothing is stored,
     * so later queries on this object still find nothing.
     */
    @Override
    public void addProperty(String ename, MatchProperty[] mps) {
    }

    @Override
    public void deleteProperty(String ename, MatchProperty... mps) {
    }

    @Override
    public void insert(String ename, Object objid, PropertyValue[] pvs) {
    }

    @Override
    public void insert(String ename, BatchValue[] mps) {
    }

    @Override
    public void update(String ename, Object objid, PropertyValue[] pvs) {
    }

    @Override
    public void update(String ename, BatchValue[] mps) {
    }

    @Override
    public void delete(String ename, Object objid) {
    }

    @Override
    public void delete(String ename, Object[] objids) {
    }

    /**
     * There is no buffered state to flush, so refresh also does nothing.
     */
    @Override
    public void refresh() {
    }

    @Override
    public void deleteAll(String ename) {
    }

    @Override
    public Map<String, List<MonitorValue>> entityNamesMonitor(String... enames) {
        // Empty immutable maps mean that no entity is reported as monitored and none has a count,
        // even for the names passed in.
        return Collections.emptyMap();
    }

    @Override
    public Map<String, Integer> getCount(String... enames) {
        return Collections.emptyMap();
    }

    @Override
    public String[] queryNormal(String ename, String pn, String value) {
        // A new zero-length array is returned on each call instead of null, so callers can iterate
        // the result directly.
        return new String[0];
    }

    @Override
    public String[] queryPinyin(String ename, String pn, String value) {
        return new String[0];
    }

    @Override
    public String[] queryLang(String ename, String pname, Lang lang, String value) {
        return new String[0];
    }

    @Override
    public List<FTRowData> search(String ename, String selData, FTFilter filter, int page, int pagesize) {
        return Collections.emptyList();
    }

    @Override
    public List<FTRowData> searchExp(String ename, String selData, FTFilterExp exp, int page, int pagesize) {
        return Collections.emptyList();
    }

    @Override
    public List<FTRowData> searchMuiltExp(String[] enames, String selData, FTFilterExp exp, int page, int pagesize) {
        return Collections.emptyList();
    }

    @Override
    public String[] query(String ename, FTFilter filter) {
        return new String[0];
    }

    /**
     * Unlike the matching search without highlight tags, which yields an empty list, this overload
     * returns null.
     */
    @Override
    public List<FTRowData> searchWithHighLight(String ename, String selData, HighLightTags hlTags, FTFilter filter,
        int page, int pagesize) {
        return null;
    }

    @Override
    public List<FTRowData> searchExpWithHighLight(String ename, String selData, HighLightTags hlTags, FTFilterExp exp,
        int page, int pagesize) {
        return null;
    }

    @Override
    public List<FTRowData> searchMuiltExpWithHighLight(String[] enames, String selData, HighLightTags hlTags,
        FTFilterExp exp, int page, int pagesize) {
        return null;
    }

    /**
     * Overloads that take sortFields return null, while the same calls without sortFields return
     * an empty list; code switching between them must check for null.
     */
    @Override
    public List<FTRowData> search(String ename, String selData, FTFilter filter, String[] sortFields, int page,
            int pagesize) {
        return null;
    }

    @Override
    public List<FTRowData> searchWithHighLight(String ename, String selData, HighLightTags hlTags, FTFilter filter,
            String[] sortFields, int page, int pagesize) {
        return null;
    }
    
    @Override
    public List<FTRowData> searchExp(String ename, String selData, FTFilterExp exp, String[] sortFields, int page,
            int pagesize) {
        return null;
    }
    
    @Override
    public List<FTRowData> searchExpWithHighLight(String ename, String selData, HighLightTags hlTags, FTFilterExp exp,
            String[] sortFields, int page, int pagesize) {
        return null;
    }
    
    @Override
    public List<FTRowData> searchMuiltExp(String[] enames, String selData, FTFilterExp exp, String[] sortFields,
            int page, int pagesize) {
        return null;
    }
    
    @Override
    public List<FTRowData> searchMuiltExpWithHighLight(String[] enames, String selData, HighLightTags hlTags,
            FTFilterExp exp, String[] sortFields, int page, int pagesize) {
        return null;
    }

}
