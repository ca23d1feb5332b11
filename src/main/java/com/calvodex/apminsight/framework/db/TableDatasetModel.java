/*
 * Holds one page of query rows as a read-only Swing TableModel, each row a List of cell values.
 * The data comes from a ResultSet or from Object[] rows with reordered columns. startIndex and
 * endIndex place the page within the full dataset, and totalRecords is set when a page comes back
 * shorter than pageLength. Column types are kept as class names and turned into Class objects on
 * first request. The listener methods do nothing, so views are never told of changes.
 */
package com.calvodex.apminsight.framework.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class TableDatasetModel implements TableModel {

    protected List tableData;
    protected List columnNames;
    /**
     * Holds class-name Strings or whatever addColumn was given; getColumnClass replaces a String
     * entry with its Class on first use.
     */
    protected Object[] columnTypes ;

    /**
     * Offset of the first held row within the full result. Set it through setStartIndex or
     * showRange before updateModel, which counts endIndex on from it.
     */
    protected long startIndex = 0;
    protected long endIndex = 0;
    protected long totalRecords = 0;
    /**
     * With the default of 0, the short-page check in updateModel never fires, because
     * endIndex-startIndex is never negative.
     */
    protected long pageLength = 0;

    public void updateModel(ResultSet rs) throws Exception {
        tableData = new ArrayList();
        ResultSetMetaData rsMetaData = rs.getMetaData();
        int columnCount = rsMetaData.getColumnCount();
        columnTypes = new Object[columnCount];

        columnNames = new ArrayList(columnCount);
        for(int i = 1; i <= columnCount; i++)  {
            columnNames.add(rsMetaData.getColumnName(i));
            columnTypes[i-1] = rsMetaData.getColumnClassName(i);
        }
        // endIndex counts on from startIndex. For example, with startIndex 20, pageLength 10 and 7
        // rows, endIndex becomes 27. Then 27-20 = 7 < 10, so totalRecords is set to 27.
        endIndex = startIndex;
        while( rs.next() ) {
            List rowData = getRowData(rs, columnCount);
            tableData.add(rowData);
            endIndex++;
        }
        if(endIndex-startIndex < pageLength){
            totalRecords = endIndex;
        }
    }

    /**
     * colPos[j] names the source index of output column j. For example, the row [a, b] with colPos
     * {1, 0} becomes [b, a]. The column count and types come from the first row, and a null cell
     * there gives type Object. Null or empty data clears the rows but keeps the earlier column
     * names and types.
     */
    public void updateModel(ArrayList<Object[]> data, int[] colPos) throws Exception {
        tableData = new ArrayList();
        if(data == null || data.size() == 0) {
            return;
        }
        Object[] firstRow = data.get(0);

        int columnCount = firstRow.length;
        columnTypes = new Object[columnCount];

        columnNames = new ArrayList(columnCount);
        for(int i = 0; i < columnCount; i++)  {
            columnNames.add("col"+i);
            columnTypes[i] = firstRow[i] == null ? Object.class.getName() : firstRow[i].getClass().getName();
        }
        endIndex = startIndex;
        for(int i = 0; i<data.size(); i++){
            Object[] row = data.get(i);
            Object[] posRow = new Object[columnCount];
            for(int j=0; j< columnCount; j++){
                posRow[j] = row[colPos[j]];
            }
            row = posRow;
            List rowData = getRowData(row, columnCount);
            tableData.add(rowData);
            endIndex++;
        }
        if(endIndex-startIndex < pageLength){
            totalRecords = endIndex;
        }
    }

    /**
     * tableData must already exist, through createInstance or updateModel.
     */
    public void addRow(List rowData){
        tableData.add(rowData);
    }

    /**
     * Replaces all column metadata. Each type should be a Class or a class-name String, since
     * getColumnClass accepts only those.
     */
    public void addColumn(List colNames, List colTypes){
        int columnCount = colNames.size();
        columnNames = new ArrayList(columnCount);
        columnTypes = new Object[columnCount];
        for(int i = 0; i < columnCount; i++)  {
            columnNames.add(colNames.get(i));
            columnTypes[i] = colTypes.get(i);
        }
    }

    public void createInstance()  {
        tableData = new ArrayList();
    }

    protected List getRowData(ResultSet rs, int columnCount) throws Exception {
        List rowData = createRow(columnCount);
        for( int i=1; i<=columnCount; i++ ) {
            rowData.add(rs.getObject(i));
        }
        return rowData;
    }

    protected List getRowData(Object[] row, int columnCount) throws Exception {
        List rowData = createRow(columnCount);
        for( int j=0; j< columnCount; j++ ) {
            rowData.add(row[j]);
        }
        return rowData;
    }

    /**
     * Both getRowData methods build their rows here, so a subclass can supply another List type.
     */
    protected List createRow(int columnCount) throws Exception	 {
        return new ArrayList(columnCount);
    }

    public long getEndIndex(){
        return endIndex;
    }
    public long getStartIndex(){
        return startIndex;
    }

    /**
     * Moves the page indexes without touching the held rows.
     */
    public void showRange(long fromIndex, long toIndex) {
        startIndex = fromIndex;
        endIndex = toIndex;
    }

    public long getTotalRecordsCount(){
        return totalRecords;
    }

    public long getPageLength() {
        return pageLength;
    }

    public void setPageLength(long length) {
        pageLength = length;
    }

    public int getRowCount() {
        return tableData.size();
    }

    public int getColumnCount() {
        return columnNames.size();
    }

    /**
     * Uses an exact, case-sensitive match and returns the first matching index, or -1 when no name
     * matches.
     */
    public int getColumnIndex(String columnName) {
        for( int i = 0; i < columnNames.size(); i++ ) {
            if( columnNames.get(i).equals(columnName))
                return i ;
        }
        return -1;
    }

    public String getColumnName(int columnIndex) {
        return (String)columnNames.get(columnIndex);
    }


    public Class getColumnClass(int columnIndex) {
        Object type = columnTypes[columnIndex];
        if (type instanceof String) {
            try {
                // A class name that cannot be loaded ends in a RuntimeException that wraps the
                // cause.
                columnTypes[columnIndex] = Class.forName((String) type);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return (Class)columnTypes[columnIndex];
    }
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        return ((List)tableData.get(rowIndex)).get(columnIndex);
    }

    /**
     * Works even though isCellEditable always returns false; it replaces the element in the row's
     * List.
     */
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        List rowObject = (List)tableData.get(rowIndex);
        rowObject.set(columnIndex,value);
    }

    public void addTableModelListener(TableModelListener l) {
    }

    public void removeTableModelListener(TableModelListener l) {
    }

    public void setEndIndex(long endIndex) {
        this.endIndex= endIndex;
    }

    public void setStartIndex(long startIndex)  {
        this.startIndex = startIndex;
    }

    public void setTotalRecordsCount(long recordsCount)  {
        totalRecords = recordsCount;
    }
}
