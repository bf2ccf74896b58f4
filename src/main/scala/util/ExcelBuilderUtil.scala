/*
 * Writes rows of ExportedData into an Apache POI sheet. fillWorksheet puts the first row in row 0
 * as header cells and passes the remaining rows to setDataBookmarkInExcel, starting at row 1,
 * column 0. setDataBookmarkInExcel writes each value through makeCellValue and then sizes columns
 * from the longest text seen in each one. makeCellValue uses the declared cell type, or a type
 * guessed by calculateCellType, and takes its style from a BelrabexCellStyle. setStyleCell,
 * setTypeCell and setCellValue are standalone helpers for the same kinds of type names.
 */
package util

import java.awt.Color
import java.text.SimpleDateFormat

import org.apache.poi.ss.usermodel._
import org.apache.poi.xssf.usermodel.{XSSFCellStyle, XSSFColor}

import scala.util.Try
import fr.belrabex.daeau.export.ExportedData
import fr.belrabex.rabbitmq.util.LogUtil

import scala.collection.mutable

object ExcelBuilderUtil {

  /**
   * Writes each inner Seq as one row, left to right, starting at currentCell's row and column.
   * Existing rows are reused and missing ones are created. When colSizeMap is given it is updated
   * in place, so callers can carry width tracking across calls.
   */
  def setDataBookmarkInExcel(currentCell: Cell, data: Seq[Seq[ExportedData]], ACS: BelrabexCellStyle,
                             colSizeMap: Option[mutable.HashMap[Int, Int]] = None): Unit = {
    val currentSheet = currentCell.getSheet
    val firstCellIndice = currentCell.getColumnIndex
    var rowIndex = currentCell.getRowIndex
    // Empty data still writes one empty cell at the start position.
    if (data.isEmpty) {
      var row = currentSheet.getRow(rowIndex)
      if (row == null) {
        row = currentSheet.createRow(rowIndex)
      }
      makeCellValue("", row.createCell(firstCellIndice), ACS, None, None, None)
    } else {
      val colSize = colSizeMap.getOrElse(new mutable.HashMap[Int, Int]())

      // keeps the widest content length seen per column
      def setSize(size: Int, col: Int): Unit =
        if (colSize.getOrElse(col, 0) < size) colSize.update(col, size)

      for (line <- data) {
        var row = currentSheet.getRow(rowIndex)
        if (row == null) {
          row = currentSheet.createRow(rowIndex)
        }
        var colIndex = firstCellIndice
        for (dataCell <- line) {
          val value: String = dataCell.value.getOrElse("")
          setSize(value.length, colIndex)
          makeCellValue(value, row.createCell(colIndex), ACS, dataCell.cellType, dataCell.format, dataCell.color)
          colIndex += 1
        }
        rowIndex += 1
      }
      // Loops from the first column through the widest row. For example, rows of lengths 2 and 3
      // starting at column 1 cover columns 1 to 3. If every row is empty, the max is 0 and no
      // column is touched.
      for (j <- firstCellIndice until firstCellIndice + data.map(_.length).max) {
        if (!currentSheet.isColumnBroken(j)) {
          // Width is in 1/256ths of a character, and each tracked character gets 300. For example,
          // 10 characters give 3000, and a column with no tracked length gets 300. Results are
          // capped at 255*256 = 65280, the largest width POI accepts.
          val newSize: Int = colSize.getOrElse(j, 1) * 300
          currentSheet.setColumnHidden(j, false)
          currentSheet.setColumnWidth(j, (if (newSize < 255 * 256) newSize else 255 * 256))
        }
      }
    }
  }

  /**
   * Does nothing for empty data. The header row uses the first element, and every later element
   * becomes a data row through setDataBookmarkInExcel.
   */
  def fillWorksheet(data: Seq[Seq[ExportedData]], worksheet: Sheet, workbook: Workbook, logUtil: LogUtil,
                    autosizing: Boolean = true): Unit = {
    if (data.nonEmpty) {
      var nbCols = 0
      val ACS = new BelrabexCellStyle(workbook)
      val firstRow = worksheet.createRow(0)
      val header: Seq[ExportedData] = data.head
      val rest: Seq[Seq[ExportedData]] = data.tail
      logUtil.info("making headers")
      val colSize = new mutable.HashMap[Int, Int]()

      // keeps the widest content length seen per column
      def setSize(size: Int, col: Int): Unit =
        if (colSize.getOrElse(col, 0) < size) colSize.update(col, size)

      for (dataCell <- header) {
        var cell = firstRow.createCell(nbCols)
        // Each header cell gets a new style and font from setHeaderStyleCell.
        cell.setCellStyle(setHeaderStyleCell(workbook))
        val value: String = dataCell.value.getOrElse("")
        setSize(value.length * 2, nbCols)
        setCellValue("string", value, cell)
        cell.setCellType(setHeaderTypeCell())
        nbCols += 1
      }
      logUtil.info("setting data")
      val row = worksheet.createRow(1)
      val cell = row.createCell(0)
      // One BelrabexCellStyle is built per call and shared by all data cells.
      setDataBookmarkInExcel(cell, rest, ACS)
      logUtil.info("End filling rows and cells")
    }
  }

  /**
   * Builds a bold, centred style with thin borders. The cast requires an XSSF workbook; other
   * workbook types would throw ClassCastException.
   */
  def setHeaderStyleCell(workbook: Workbook): CellStyle = {
    val defaultFont: Font = workbook.createFont
    defaultFont.setBold(true)
    val cellStyle = workbook.createCellStyle.asInstanceOf[XSSFCellStyle]
    cellStyle.setAlignment(HorizontalAlignment.CENTER)
    cellStyle.setBorderBottom(BorderStyle.THIN)
    cellStyle.setBorderTop(BorderStyle.THIN)
    cellStyle.setBorderRight(BorderStyle.THIN)
    cellStyle.setBorderLeft(BorderStyle.THIN)
    cellStyle.setFont(defaultFont)
    cellStyle
  }

  def getDefaultStyle(workbook: Workbook): CellStyle = {
    val cellStyle = workbook.createCellStyle.asInstanceOf[XSSFCellStyle]
    cellStyle.setAlignment(HorizontalAlignment.LEFT)
    cellStyle.setBorderBottom(BorderStyle.THIN)
    cellStyle.setBorderTop(BorderStyle.THIN)
    cellStyle.setBorderRight(BorderStyle.THIN)
    cellStyle.setBorderLeft(BorderStyle.THIN)
    cellStyle
  }

  /**
   * A white string returns the given default without creating a style. "right" aligns right.
   * "number" sets the format (default "#,##0.000") and aligns right. "date" sets a date format and
   * leaves alignment unset. Any other type aligns left.
   */
  def setStyleCell(cellType: String, color: String, workbook: Workbook, default: CellStyle,
                   cellFormat: Option[String] = None): CellStyle = {
    if (color == "white" && cellType == "string") return default
    val cellStyle = workbook.createCellStyle.asInstanceOf[XSSFCellStyle]
    if (cellType == "right") cellStyle.setAlignment(HorizontalAlignment.RIGHT)
    else if (cellType == "number") {
      val format: String = cellFormat.getOrElse("#,##0.000")
      cellStyle.setDataFormat(workbook.createDataFormat.getFormat(format))
      cellStyle.setAlignment(HorizontalAlignment.RIGHT)
    }
    else if (cellType == "date") {
      val format: String = cellFormat.getOrElse("dd/MM/yyyy")
      cellStyle.setDataFormat(workbook.createDataFormat.getFormat(format))
    }
    else cellStyle.setAlignment(HorizontalAlignment.LEFT)
    cellStyle.setBorderBottom(BorderStyle.THIN)
    cellStyle.setBorderTop(BorderStyle.THIN)
    cellStyle.setBorderRight(BorderStyle.THIN)
    cellStyle.setBorderLeft(BorderStyle.THIN)

    // Scala regex extractors need a full match, so "#1A2B3C" is decoded while "#abc" or "1A2B3C"
    // falls to the last case.
    val hexaPattern = "(#[0-9a-fA-F]{6})".r
    val finalColor: XSSFColor = color match {
      case "red" => new XSSFColor(new Color(254, 0, 2), null)
      case "blue" => new XSSFColor(new Color(0, 255, 255), null)
      case "green" => new XSSFColor(new Color(0, 254, 0), null)
      case "yellow" => new XSSFColor(new Color(255, 254, 0), null)
      case "orange" => new XSSFColor(new Color(255, 153, 0), null)
      case "gray" => new XSSFColor(new Color(128, 128, 128), null)
      case hexaPattern(hexaColor) => new XSSFColor(Color.decode(hexaColor), null)
      // Unknown names, including white for non-string types, become an auto color. The isAuto
      // check below then skips the fill, so the cell stays unfilled.
      case _ =>
        val color: XSSFColor = new XSSFColor(new Color(128, 128, 128), null)
        color.setAuto(true)
        color
    }
    if (!finalColor.isAuto) {
      cellStyle.setFillForegroundColor(finalColor)
      cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND)
    }
    cellStyle
  }

  def setHeaderTypeCell(): CellType = CellType.STRING

  /**
   * An empty value gives BLANK whatever the type. Dates map to NUMERIC because Excel stores them
   * as serial numbers.
   */
  def setTypeCell(cType: String, value: String): CellType = {
    if (value == "") CellType.BLANK
    else if (cType == "number") CellType.NUMERIC
    else if (cType == "date") CellType.NUMERIC
    else CellType.STRING
  }

  def setCellValue(cellType: String, value: String, cell: Cell, format: Option[String] = None): Unit = {
    if (!value.equals("") && !value.equals("[object Object]")) {
      if (cellType == "number") {
        val cellValue: Double = value.toDouble
        cell.setCellValue(cellValue)
      } else if (cellType == "date") {
        val formatDate: String = format.getOrElse("dd/MM/yyyy")
        val dateParser = new SimpleDateFormat(formatDate)
        val cellValue: java.util.Date = dateParser.parse(value)
        cell.setCellValue(cellValue)
      } else cell.setCellValue(value)
    } else cell.setCellValue("")
  }

  /**
   * Checks run in order. "42" gives integer. "4.2", "1e3" and "3000000000" (which overflows toInt)
   * give number. Two digits, slash, two digits, slash, four digits gives date, and with a space
   * and hh:mm:ss added gives datehour. Anything else is string.
   */
  def calculateCellType(value: String): String = {
    Try {
      value.toInt
    }.toOption.map(_ => "integer").getOrElse (
      Try {
        value.toDouble
      }.toOption.map(_ => "number").getOrElse (
        if (value.matches("\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d\\ \\d\\d:\\d\\d:\\d\\d")) "datehour"
        else if (value.matches("\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d")) "date"
        else "string"
      )
    )
  }

  /**
   * A declared cellType always wins; otherwise calculateCellType guesses from the text. Declared
   * types not listed here fall into the string branch. Integers are still stored as Double,
   * because POI numeric cells are doubles.
   */
  def makeCellValue(value: String, cell: Cell, ACS: BelrabexCellStyle, cellType: Option[String] = None,
                    cellFormat: Option[String] = None, color: Option[String] = None): Unit = {
    if (!value.equals("") && !value.equals("[object Object]")) {
      // "right" keeps the value as text even when it looks numeric.
      if (cellType.getOrElse(calculateCellType(value)) == "right") {
        cell.setCellStyle(ACS.getStyle("right", cellFormat, color))
        cell.setCellValue(value)
        cell.setCellType(CellType.STRING)
      } else if (cellType.getOrElse(calculateCellType(value)) == "integer") {
        cell.setCellStyle(ACS.getStyle("integer", cellFormat, color))
        val cellValue: Double = value.toDouble
        cell.setCellValue(cellValue)
        cell.setCellType(CellType.NUMERIC)
      } else if (cellType.getOrElse(calculateCellType(value)) == "number") {
        cell.setCellStyle(ACS.getStyle("number", cellFormat, color))
        val cellValue: Double = value.toDouble
        cell.setCellValue(cellValue)
        cell.setCellType(CellType.NUMERIC)
      } else if (cellType.getOrElse(calculateCellType(value)) == "datehour") {
        cell.setCellStyle(ACS.getStyle("datehour", cellFormat, color))
        // cellFormat is used both by ACS for display and here as the SimpleDateFormat parse
        // pattern, so it must be valid for both.
        val dateParser = new SimpleDateFormat(cellFormat.getOrElse("dd/MM/yyyy HH:mm:ss"))
        val cellValue: java.util.Date = dateParser.parse(value)
        cell.setCellValue(cellValue)
        cell.setCellType(CellType.NUMERIC)
      } else if (cellType.getOrElse(calculateCellType(value)) == "date") {
        cell.setCellStyle(ACS.getStyle("date", cellFormat, color))
        val dateParser = new SimpleDateFormat(cellFormat.getOrElse("dd/MM/yyyy"))
        val cellValue: java.util.Date = dateParser.parse(value)
        cell.setCellValue(cellValue)
        cell.setCellType(CellType.NUMERIC)
      } else {
        // Plain strings with no format or color get no style set, so the cell keeps whatever style
        // it already had.
        if (cellFormat.isEmpty && color.isEmpty) {
          cell.setCellValue(value)
        } else {
          cell.setCellStyle(ACS.getStyle("string", cellFormat, color))
          cell.setCellValue(value)
          cell.setCellType(CellType.STRING)
        }
      }
    } else cell.setCellValue("")
  }

}
