/*
 * String constants for file extensions (Word, Word template, Excel variants, zip for Jasper) and
 * the postfix marking exported names.
 */
package constants

object ExtensionTypeConstants {

  /*****************************************************
   *                   EXTENSION TYPES                 *
   *****************************************************/
  final val EXTENSION_TYPE_WORD : String = "docx"
  /**
   * Every extension here is stored without a leading dot.
   */
  final val EXTENSION_TYPE_WORD_MODEL : String = "dot"

  final val EXTENSION_TYPE_EXCEL_XLS = "xls"
  final val EXTENSION_TYPE_EXCEL_XLSX = "xlsx"
  final val EXTENSION_TYPE_EXCEL_XLSM = "xlsm"

  final val EXPORTED_POSTFIX = "_exported"

  final val ZIP_FOR_JASPER : String = "zip"

}
