/*
 * Compiles SQL templates whose ${name} or ${name:VALIDATOR} placeholders become a two-slot array
 * of static text segments and placeholder descriptors, then fills them by interleaving each
 * segment with the escaped value of the matching placeholder. Values come from a VariableHandler
 * when one is given, otherwise from the handlerContext as name/value pairs, a positional array or
 * a Map. Each value is checked or escaped according to its ValidationOption. Named templates are
 * read from the CDATA of sql or query elements in XML files and published once into configMap,
 * which the name-based fill and parameter-map methods read. A placeholder starting with
 * @key-operator@ expands its remaining text once per row of a list.
 */
package com.calvodex.apminsight.framework.db;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.common.CodedException;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TemplateAPI 
{
  
  /**
   * Compiled form of one placeholder; getValue returns the text to splice in after static segment
   * pos, or null to splice nothing.
   */
  private interface VarInfo
  {
    public String getValue(int pos,VariableHandler varHandler,Object handlerContext,boolean throwErrorOnNull)throws Exception;
    public String getVariableName() throws Exception;
  }
  /**
   * Sentinel a caller binds to a variable to emit the literal text null; a Java null instead means
   * the value is absent.
   */
  public static final Object NULL_OBJECT = new Object();
  /**
   * Group 1 is the placeholder body with no closing brace inside, e.g. ${id:LONG} gives "id:LONG".
   */
  public static final Pattern SIMPLE_PATTERN = Pattern.compile("\\$\\{([^\\}]*)\\}");
  /**
   * A bound value equal to this marker is replaced by the variable's own name before validation.
   */
  public static final String VALUE_AS_VARIABLENAME="#VALUE_AS_VARIABLENAME#";
  private static final Pattern MULTI_OR_PATTERN = Pattern.compile("@([^@]+)@");
  /**
   * Stays null until scanAndLoadSQLFiles runs, so it must be loaded before any name-based lookup;
   * volatile lets other threads see the replaced map.
   */
  public static volatile Map<String,Object[]> configMap = null;
  
  // Repeats the template after "@key-operator@" once per row of the list bound to key, joined by operator
  private static class MultiOrInfo implements VarInfo
  {
    /**
     * key names the list pair in the context, operator joins the repetitions, str is the body
     * after the second '@'.
     */
    String key,str,operator;
    MultiOrInfo(String str) throws Exception
    {
      this.key = null;
      this.str = null;
      this.operator = null;
      findKey(str);      
      // Must follow findKey, which sets the str being compiled.
      genCompiledInfo();
    }
    
    void findKey(String baseStr)
    {
      int idx1 = baseStr.indexOf('@');
      int idx2 = baseStr.indexOf("@",idx1+1);
      int hyphenIdx = baseStr.indexOf("-",idx1);//hyphen searching is always to find the first occurrence only as idx2< hyphenIdx condition fails for multiple variable )
      if(idx2 < hyphenIdx )
      {
    	  throw new CodedException("NOT_SUPPORTED_FORMAT", "NOT_SUPPORTED_FORMAT");
      }
      this.str = baseStr.substring(idx2+1);
      key = baseStr.substring(idx1+1,hyphenIdx);
      operator = baseStr.substring(hyphenIdx+1,idx2);
    }
    
    /**
     * Same two-slot layout as fillCompiledInfo builds, but for the body with @...@ variables.
     */
    Object[] compiledInfo = new Object[2];
    void genCompiledInfo() throws Exception
    {
      fillCompiledInfo(str,compiledInfo,MULTI_OR_PATTERN,1);
    }
    public String getValue(int pos,VariableHandler varHandler,Object handlerContext,boolean throwErrorOnNull) throws Exception
    {
      if(handlerContext instanceof Object[][])
      {
        Object[][] mapArr = (Object[][])handlerContext;
        for(int i=0; i<mapArr.length; i++)
        {
          if(mapArr[i][0].equals(key))
          {
            List valData = (List)mapArr[i][1];
            StringBuilder completeString = new StringBuilder();
            // Keeps the operator from being written before the first row.
            boolean appendOperator=false;
            if(valData!=null && valData.size()>0){
            	completeString.append(" ( ");
            	for(int j=0;j<valData.size();j++){
            		String[] staticList = (String[])compiledInfo[0];
                    VarInfo[] variablesList = (VarInfo[])compiledInfo[1];
                    if(appendOperator){
                    	completeString.append(" "+operator+" ");
                    }
		            for(int k=0; k<staticList.length; k++)
		            {
		              completeString.append(staticList[k]);
		              if(k<variablesList.length)
		              {
		                String value = variablesList[k].getValue(k,varHandler,(Object[])valData.get(j),throwErrorOnNull);
		                if(value!=null)
		                  {
		                    completeString.append(value);
		                  }
		            }
            	}
		            appendOperator = true;
            }
            	completeString.append(" ) ");
            }
            
            return completeString.toString();
          }
        }
      }
      // With no matching pair, the body is returned unfilled, its @...@ markers included.
      return str;
    }
    public String toString()
    {
      return "KEY :"+key+"\n REST : "+str;
    }
    public String getVariableName()
    {
      return key;
    }
  }
  /**
   * A plain name[:VALIDATOR] placeholder; valOpt stays null without a suffix, which lets scalar
   * values through as their string form.
   */
  private static class DefVarInfo implements VarInfo
  {
    String variableName;
    ValidationOption valOpt;
    DefVarInfo()
    {
      
    }
    public String getValue(int pos,VariableHandler varHandler,Object handlerContext,boolean throwErrorOnNull) throws Exception
    {
      return getVariableValue(this,pos,varHandler,handlerContext,throwErrorOnNull);
    }
    public String toString()
    {
      return variableName+":"+valOpt;
    }
    public String getVariableName() throws Exception
    {
      return variableName;
    }
  }
  
  public static void fillCompiledInfo(String templateString,Object[] compiledInfo,Pattern varPat)throws Exception
  {
    fillCompiledInfo(templateString,compiledInfo,varPat,1);
  }
  
  /**
   * The pattern splits the template into static text, and each match in order becomes one VarInfo,
   * so variable i is spliced after segment i. Example "a=${x} and b=${y}" gives segments ["a=", "
   * and b="] and variables [x, y]; a groupPos of -1 uses the whole match instead of a group.
   */
  public static void fillCompiledInfo(String templateString,Object[] compiledInfo,Pattern varPat,int groupPos)throws Exception
  {
    String[] staticList = varPat.split(templateString);
    List variables = new ArrayList(staticList.length);
    Matcher mat = varPat.matcher(templateString);
    while(mat.find())
    {
      String combinedVar = groupPos>-1?mat.group(groupPos):mat.group();
      variables.add(getVariableDef(combinedVar));
    }
    
    compiledInfo[0] = staticList;
    // Only slots 0 and 1 are written, so a larger array (as getQuery passes) keeps its extra
    // slots.
    compiledInfo[1] = (VarInfo[])variables.toArray(new VarInfo[variables.size()]);
  }
  
  public static Object[] getCompiledInfo(String templateString,Pattern varPat) throws Exception
  {
    Object[] compiledInfo=new Object[2];
    fillCompiledInfo(templateString,compiledInfo,varPat);
    return compiledInfo;
  }
  private static VarInfo getVariableDef(String combinedVar) throws Exception
  {
    int mviIdx=combinedVar.indexOf('@');
    int index = combinedVar.indexOf(':');
    if(mviIdx>-1)
    {
      int mviEndIdx = combinedVar.indexOf("@",mviIdx+1);
      if(mviEndIdx>-1 && (index==-1||mviEndIdx<index))
        return new MultiOrInfo(combinedVar);
    }
    DefVarInfo varDef = new DefVarInfo();
    if(index>-1)
    {
      varDef.variableName = getString(combinedVar.substring(0,index));
      try{
    	  varDef.valOpt = ValidationOption.valueOf(getString(combinedVar.substring(index+1)));
    	  }catch(IllegalArgumentException ex )
    	  {
    	    throw new CodedException("UNKNOWN_VALIDATOR", "Unknown Validator for "+combinedVar,ex);
    	  }
    }
    else
    {
      varDef.variableName=getString(combinedVar);
    }
    // An empty name, such as in ":LONG", ends here.
    if(varDef.variableName==null)
    {
      throw new CodedException("ILLEGAL_FORMAT","Illegal Format in "+combinedVar);
    }
    // Interning lets equal names share one String instance.
    varDef.variableName = varDef.variableName.intern();
    return varDef;
  }
  /**
   * Maps an empty part to null so callers treat it as missing.
   */
  private static String getString(String val)
  {
    if(val.length()==0)
    {
      return null;
    }
    return val;
  }
  /**
   * Missing values splice nothing here instead of throwing.
   */
  public static String getFilledString(Object[] compiledInfo,VariableHandler varHandler,Object handlerContext) throws Exception
  {
    return getFilledString(compiledInfo,varHandler,handlerContext,false);
  }
  /**
   * Looks up a template loaded from the XML files; missing values throw QUERY_VAL_NOT_PRESENT.
   */
  public static String getFilledString(String name,VariableHandler varHandler,Object handlerContext) throws Exception
  {
    Object[] compiledInfo = configMap.get(name);
    
    if(compiledInfo==null)
    {
      throw new CodedException("NAMED_SQL_NOT_FOUND", "The sql named "+name+" not found");
    }
    return getFilledString(compiledInfo,varHandler,handlerContext,true);
  }

  /**
   * Compiles the template afresh on every call rather than caching it, and throws on missing
   * values.
   */
  public static String getFilledStringFromTemplateSql(String templateString, VariableHandler varHandler, Object handlerContext) throws Exception {
    Object[] compiledInfo = new Object[2];
    fillCompiledInfo(templateString, compiledInfo, SIMPLE_PATTERN);
    return getFilledString(compiledInfo, varHandler, handlerContext, true);
  }
  /**
   * Example segments ["a=", " and b="] with values "1" and "2" give "a=1 and b=2"; a null value
   * leaves only the segment.
   */
  public static String getFilledString(Object[] compiledInfo,VariableHandler varHandler,Object handlerContext,boolean throwErrorOnNull) throws Exception
  {
    String[] staticList = (String[])compiledInfo[0];
    VarInfo[] variablesList = (VarInfo[])compiledInfo[1];
    StringBuilder completeString = new StringBuilder();
    for(int i=0; i<staticList.length; i++)
    {
      completeString.append(staticList[i]);
      if(i<variablesList.length)//Else do nothing as an extra entry will be appended with static List
      {
        String value = variablesList[i].getValue(i,varHandler,handlerContext,throwErrorOnNull);
        if(value!=null)
        {
          completeString.append(value);
        }
      }
    }
    return completeString.toString();
  }
  /**
   * Maps each variable's name to its escaped value with no handler, so values come from the
   * context alone; missing values become null entries, and a repeated name keeps its last
   * occurrence.
   */
  public static Map<String, Object> getQueryParamsMap(String name, Object handlerContext) throws Exception {
    Object[] compiledInfo = configMap.get(name);
    if(compiledInfo==null)
    {
      throw new CodedException("NAMED_SQL_NOT_FOUND", "The sql named "+name+" not found");
    }
    VarInfo[] variablesList = (VarInfo[]) compiledInfo[1];
    Map<String, Object> paramsMap = new HashMap<String, Object>();
    for (int i = 0; i < variablesList.length; i++) {
      paramsMap.put(variablesList[i].getVariableName(), variablesList[i].getValue(i, null, handlerContext, false));
    }
    return paramsMap;
  }
  /**
   * A handler wins over the context; the Object[][] test must come before Object[], since a
   * two-dimensional array is also an Object[] and would otherwise be read by position.
   */
  private static String getVariableValue(DefVarInfo varDef,int pos,VariableHandler varHandler,Object handlerContext,boolean throwErrorOnNull) throws Exception {
    Object value=null;
    if(varHandler!=null)
    {
      value = varHandler.getVariableValue(varDef.variableName,pos,handlerContext);
    }
    else if(handlerContext instanceof Object[][])
    {
      Object[][] mapArr = (Object[][])handlerContext;
      for(int i=0; i<mapArr.length; i++)
      {
        // The first pair whose name matches is used.
        if(mapArr[i][0].equals(varDef.variableName))
        {
          value = mapArr[i][1];
          break;
        }
      }
    }
    else if(handlerContext instanceof Object[])
    {
      value = ((Object[])handlerContext)[pos];
    }
    else if(handlerContext instanceof Map)
    {
      value = ((Map)handlerContext).get(varDef.variableName);
    }
    else
    {
      throw new CodedException("ILLEGAL_ARG_HANDLERCONTEXT", "handlerContext not of type String[] or Map");
    }
    if(value==null)
    {
      if(throwErrorOnNull)
      {
        throw new CodedException("QUERY_VAL_NOT_PRESENT", varDef.variableName+" not present");
      }
      return null;
    }
    if(value.equals(VALUE_AS_VARIABLENAME))
    {
      value = varDef.variableName;
    }
    return checkAndEscapeSQLValueString(value,varDef.valOpt,(varDef.variableName));
  }
  /**
   * Only letters, digits, underscore and dot are allowed; an empty string counts as having none of
   * the others.
   */
  private static boolean hasSpecialCharacters(String valueStr)
  {
    return !valueStr.matches("[A-Za-z0-9_.]*");
  }
  /**
   * Scalars are turned into text first, then the validator picks a check that rejects with a
   * CodedException, a conversion, or an escape through EscapeUtil. With no validator, scalar text
   * is returned unescaped, while arrays and lists must name one.
   */
  public static String checkAndEscapeSQLValueString(Object value,ValidationOption validator,String variableName) throws Exception
  {
    String retVal=null;
    // Identity comparison, so only the sentinel itself prints null.
    if(value==NULL_OBJECT)
    {
      return "null";
    }
    // Arrays and lists leave retVal null until an array validator builds it.
    if(!(value instanceof Object[] || value instanceof List))
    {
       retVal = value instanceof String? (String)value:String.valueOf(value);
    }
    if(validator==null)
    {
      if(value instanceof Object[] || value instanceof List)
      {
         throw new CodedException("VALIDATOR_NOT_NULL", "Array/List based input for "+variableName+" . In this case validator should be provided");
      }
      return retVal;
    }
    if(validator==ValidationOption.LONG)
    {
      // Integer and Long pass as is; other values must parse as a long but are returned as their
      // original text.
      if((value instanceof Long)|| (value instanceof Integer))
      {
        return retVal;
      }
      try
      {
        Long.parseLong(retVal);
      }
      catch(NumberFormatException e)
      {
        throw new CodedException("VALUE_MUST_LONG", "Invalid Data Value "+value.getClass()+" in "+variableName+":"+validator+" value must be Integer or Long");
      }
    }
    else if(validator==ValidationOption.DOUBLE)
    {
      if(value instanceof Number)
      {
        return retVal;
      }
      try
      {
        Double.parseDouble(retVal);
      }
      catch(NumberFormatException e)
      {
        throw new CodedException("VALUE_MUST_DOUBLE", "Invalid Data Value "+value.getClass()+"  in "+variableName+":"+validator+" value must be Double");
      }
    }
    else if(validator==ValidationOption.BOOLEAN)
    {
      if(value instanceof Boolean)
      {
        return retVal;
      }
      // Anything but the exact text "true" becomes "false", e.g. "TRUE" gives "false".
      retVal = "true".equals(retVal)? "true":"false";
    }
    else if(validator==ValidationOption.STRING)
    {
      retVal = EscapeUtil.escSplCharsAsSQL(retVal);
    }
    else if(validator==ValidationOption.LIKE_STRING)
    {
      retVal = EscapeUtil.escSplCharsAsSQLForLike(retVal);
    }
    else if(validator==ValidationOption.LIKE_STRING_STD)
    {
      retVal = EscapeUtil.escSplCharsAsSQLForLikeStd(retVal);
    }
    else if(validator==ValidationOption.JSON_STRING)
    {
      retVal = EscapeUtil.escSingleQuoteAsSQL(retVal);
    }
    else if(validator==ValidationOption.QUOTED_STRING)
    {
      retVal = '\''+EscapeUtil.escSplCharsAsSQL(retVal)+'\'';
    }
    else if(validator==ValidationOption.COLUMN_NAME)
    {
      if(hasSpecialCharacters(retVal))
        throw new CodedException("COLUMN_SPL_CHAR_NOT_ALLOWED", "SPL_CHARS_NOT_ALLOWED in Column Name "+variableName+":"+validator+" value: "+value.toString());
    }
    else if(validator==ValidationOption.IDENTIFIER)
    {
      int j=retVal.length();
      for(int i=0;i<j;i++)
      {
        char c=retVal.charAt(i);
        // Passes digits, letters and underscore, plus any character above '~'; punctuation and
        // space are rejected.
        if(c<'0' || (c>'9' && c<'A') || c=='`' || (c>'Z'&& c<'_') || (c>'z' && c<='~') )
        {
          throw new CodedException("IDENTIFIER_SPL_CHAR_NOT_ALLOWED", "SPL_CHARS_NOT_ALLOWED in Identifier "+variableName+":"+validator+" value: "+value.toString());
        }
      }
    }
    else if(validator==ValidationOption.ASCII)
    {
      int j=retVal.length();
      for(int i=0;i<j;i++)
      {
        char c=retVal.charAt(i);
        // Unlike IDENTIFIER, also passes '-', '.', '+' and the characters between '9' and 'A'.
        if(!(c=='-'|| c=='.'|| c=='+')&&(c<'0' || c=='`' || (c>'Z'&& c<'_') || (c>'z' && c<='~') ))
        {
          throw new CodedException("IDENTIFIER_SPL_CHAR_NOT_ALLOWED", "SPL_CHARS_NOT_ALLOWED in Identifier "+variableName+":"+validator+" value: "+value.toString());
        }
      }
    }
    else if(validator==ValidationOption.NUMBER_ARRAY)
    {
      if(value instanceof Object[])
      {
         retVal = getAsCSVString((Object[])value,false);
      }
      else if(value instanceof List)
      {
         retVal = getAsCSVString((List)value,false);
      }
      // A scalar such as "1,2,3" is checked as is; an array such as [1,2,3] is joined unquoted
      // first.
      if(!(EscapeUtil.isListOfLongNumbers(retVal,',')))
      {
        throw new CodedException("VAL_NOT_NUMBER_ARRAY", "VAL_NOT_NUMBER_ARRAY "+variableName+":"+validator+" value: "+value.getClass()+value.toString());
      }
    }
    else if(validator==ValidationOption.OBJECT_ARRAY)
    {
      if(value instanceof Object[])
      {
         // Each element is escaped and wrapped in double quotes, then comma-joined.
         retVal = getAsCSVString((Object[])value,true);
      }
      else if(value instanceof List)
      {
         retVal = getAsCSVString((List)value,true);
      }
      else
      {
        throw new CodedException("VAL_NOT_OBJECT_ARRAY", "VAL_NOT_OBJECT_ARRAY "+variableName+":"+validator+" value: "+value.getClass());
      }
    }
    else if(validator==ValidationOption.OBJECT_2D_ARRAY)
    {
      // The Object[][] test comes first; a List must hold Object[] rows.
      if(value instanceof Object[][]){
         retVal = getAsStringFromMultiValue((Object[][])value);
      }
      else if(value instanceof List){
          retVal = getAsStringFromMultiValue((List<Object[]>)value);
      }
      else
      {
        throw new CodedException("VAL_NOT_OBJECT_2D_ARRAY", "VAL_NOT_OBJECT_2D_ARRAY "+variableName+":"+validator+" value: "+value.getClass());
      }
    }
    else
    {
      throw new CodedException("UNKNOWN_VALIDATOR", "UNKNOWN_VALIDATOR "+variableName+":"+validator+" value: "+value.toString());
    }
    return retVal;
  }
  
  /**
   * Rows are written as (a,b),(c,d) with commas between rows.
   */
  private static String getAsStringFromMultiValue(Object[][] valArr)
  {
    StringBuilder strBuf = new StringBuilder();
    for(int i=0; i<valArr.length; i++)
    {
      appendRowForMultiVal(strBuf,valArr[i],i);  
    }
    return strBuf.toString();
  }
  
  private static String getAsStringFromMultiValue(List<Object[]> valList)
  {
    StringBuilder strBuf = new StringBuilder();
    for(int i=0; i<valList.size(); i++)
    {
      appendRowForMultiVal(strBuf,valList.get(i),i);
    }
    return strBuf.toString();
  }

  /**
   * Example row {1,null,true} at rCount 1 appends ",(1,null,true)"; any other value is escaped and
   * wrapped in single quotes.
   */
  private static void appendRowForMultiVal(StringBuilder strBuf, Object[] row, int rCount)
  {
    if(rCount>0)
    {
      strBuf.append(',');
    }
    strBuf.append('(');
    for(int j=0; j<row.length; j++)
    {
      if(j>0)
      {
        strBuf.append(',');
      }
      Object val = row[j];
      if(val==null)
      {
        strBuf.append("null");
      }
      else if(val instanceof Number|| val instanceof Boolean)
      {
        strBuf.append(val);
      }
      else
      {
        strBuf.append("'").append(EscapeUtil.escSplCharsAsSQL(val)).append("'");
      }
    }
    strBuf.append(')');
  }

  /**
   * With isString each element is escaped and double-quoted, otherwise written through
   * String.valueOf.
   */
  private static String getAsCSVString(Object[] valArr, boolean isString) {
    StringBuilder strBuf = new StringBuilder();
    int j=valArr.length;
    for(int i=0; i<j; i++)
    {
      if(i>0)
      {
        strBuf.append(',');
      }
      if(isString)
      {
        strBuf.append('"').append(EscapeUtil.escSplCharsAsSQL(valArr[i])).append('"');
      }
      else
      {
        strBuf.append(String.valueOf(valArr[i]));
      }
    }
    return strBuf.toString();
  }
  
  private static String getAsCSVString(List valList, boolean isString)
  {
    StringBuilder strBuf = new StringBuilder();
    int j=valList.size();
    for(int i=0; i<j; i++)
    {
      if(i>0)
      {
        strBuf.append(',');
      }
      if(isString)
      {
        strBuf.append('"').append(EscapeUtil.escSplCharsAsSQL(valList.get(i))).append('"');
      }
      else
      {
        strBuf.append(String.valueOf(valList.get(i)));
      }
    }
    return strBuf.toString();
  }
  
  
  /**
   * Parses each XML file with external entities off and entity references left unexpanded, reading
   * its sql elements or, when it has none, its query elements. Names are checked for duplicates
   * case-insensitively across all files, but the map keeps the trimmed name as written, so lookups
   * are case-sensitive.
   */
  public static Map scanSQLFiles(String[] sqlFiles)throws Exception
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    dbf.setExpandEntityReferences(false);
    DocumentBuilder bld = dbf.newDocumentBuilder();
    Map hm = new HashMap();
    Set names = new HashSet();
    for(int i=0; i<sqlFiles.length; i++)
    {String sqlFile = sqlFiles[i];
      Document doc = bld.parse(sqlFile);
      NodeList nodes =doc.getElementsByTagName("sql");
      nodes = nodes.getLength()>0?nodes:doc.getElementsByTagName("query");
      
      for(int j=0; j<nodes.getLength(); j++)
      {
        Element sqlEl = (Element)nodes.item(j);
        String queryName = sqlEl.getAttribute("name").trim();
        if(!(names.add(queryName.toLowerCase())))
        {
          throw new CodedException("DUPLICATE_QUERY_NAME", "The query name is duplicated: "+queryName);
        }
        Object[] compiledInfo = getQuery(sqlEl,queryName,false);
      
        hm.put(queryName,compiledInfo);
        
        
      }
    }
    
    
    return hm;
  }
  
  /**
   * The whole map is built before one volatile write publishes a read-only view, so readers see
   * either the old map or the complete new one.
   */
  static void scanAndLoadSQLFiles(String[] sqlFiles) throws Exception
  {
    Map hm = scanSQLFiles(sqlFiles);
    synchronized(hm)
    {
      configMap = Collections.unmodifiableMap(hm);
    }
  }
  
  
  
  /**
   * Each list file holds one path per line, relative to the list file's folder; blank lines and
   * lines starting with '#' are skipped. Example: line "a.xml" in conf/sql.list gives conf/a.xml
   * joined with the platform separator.
   */
  static String[] getListedFiles(String[] listFiles) throws Exception
  {
    List fileList = new ArrayList();
    for(int i=0; i<listFiles.length; i++)
    {
      File f = new File(listFiles[i]);
      String parentPath = f.getParent();
      Scanner sc = new Scanner(f);
      try
      {
        while(sc.hasNextLine())
        {
          String line = sc.nextLine().trim();
          if(!StringUtils.isEmptyString(line) && line.charAt(0) != '#') {
            fileList.add(parentPath+File.separator+line);
          }
        }
      }
      finally
      {
        // Closes the reader even when reading a line fails.
        sc.close();
      }
    }
    return (String[])fileList.toArray(new String[fileList.size()]);
  }
  
  
  /**
   * The last CDATA child wins when there are several; slot 2 always holds Boolean.FALSE here.
   */
  private static Object[] getQuery(Element element,String queryName,boolean count) throws Exception
  { 
    String query=null;
    Boolean groupByUsed=Boolean.FALSE;
    NodeList nodes = element.getChildNodes();
    for(int i=0,len=nodes.getLength(); i<len; i++)
    {
      Node node = nodes.item(i);
      if(node.getNodeType()==Node.CDATA_SECTION_NODE)
      {
        query=node.getNodeValue();
      }
    }
    if(query==null)
     {
      throw new CodedException("CDATA_NOT_FOUND", "CDATA  is not specified in sql Element File");
    }
    Object[] compiledInfo = new Object[3];
    compiledInfo[2]=groupByUsed;
    fillCompiledInfo(query,compiledInfo,SIMPLE_PATTERN);
    return compiledInfo;
  }
  
  
  
  /**
   * Only static members, so no instances are made.
   */
  private TemplateAPI()
  {
}

}
