/*
 * Validator names used after the colon in a placeholder, each picking one check or escape.
 */
package com.calvodex.apminsight.framework.db;

public enum ValidationOption
{
  LONG,
  DOUBLE,
  BOOLEAN,
  STRING,
  QUOTED_STRING,
  COLUMN_NAME,
  IDENTIFIER,
  ASCII,
  NUMBER_ARRAY,
  OBJECT_ARRAY,
  OBJECT_2D_ARRAY,
  LIKE_STRING,
  LIKE_STRING_STD,
  JSON_STRING;
}
