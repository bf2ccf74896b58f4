/*
 * Turns a grid of exported cells, one inner sequence per row, into file bytes, either as
 * semicolon-separated text or as a streamed spreadsheet workbook. exportFile picks the format from
 * the type string, and logs then rethrows any failure. In the workbook path the first row is
 * styled as a header, and column widths are set after all rows are written, from the longest text
 * seen in each column.
 */
package controllers.fileExport

import javax.inject.Inject

import fr.belrabex.daeau.export.ExportedData
import fr.belrabex.rabbitmq.util.LogUtil
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.xssf.streaming.SXSSFWorkbook
import util.{ExcelBuilderUtil, StringUtil}
import scala.util.{Failure, Success, Try}

class XLSorCSVExportController @Inject() (implicit logUtil: LogUtil){

  /**
   * "csv" gives text, while "xlsx" and "xlsm" both give the same workbook bytes. Any other type
   * throws, and that exception is logged and rethrown like any other failure.
   */
  def exportFile(exportType : String, data : Seq[Seq[ExportedData]]): Array[Byte] = {
    Try(
      exportType match {
        case "csv" => csvExport(data)
        case "xlsx" | "xlsm" => xlsExport(data)
        case _ => throw new Exception("Unkwnown Export Type")
      }
    ) match {
      case Success(res) => res
      case Failure(err) => logUtil.error("Error during export"); logUtil.printError(err); throw err
    }
  }

  def csvExport(data : Seq[Seq[ExportedData]]): Array[Byte] = {
    val content:StringBuilder=new StringBuilder()

    data.foreach{ dataRow =>
      val row = new StringBuilder("")
      var colIndex = 0
      dataRow.foreach{ dataCell =>
        if(colIndex != 0){
          // A missing value gives an empty cell, and line breaks become spaces so each data row
          // stays on one output line.
          row.append(";" + StringUtil.csvCell(dataCell.value.getOrElse("").replace("\n", " ").replace("\r", " ")))
        } else {
          row.append(StringUtil.csvCell(dataCell.value.getOrElse("").replace("\n", " ").replace("\r", " ")))
        }
        colIndex = colIndex+1;
      }
      content.append(row)
      content.append(System.lineSeparator())
    }
    // getBytes uses the platform default charset.
    content.toString().getBytes
  }

  def xlsExport(data : Seq[Seq[ExportedData]]): Array[Byte] = {
    val byteOut = new java.io.ByteArrayOutputStream
    val workbook = new SXSSFWorkbook()
    try {
      val worksheet = workbook.createSheet("Export")
      var nbCols = 0

      var rowIndex = 0
      val defaultStyle:CellStyle = ExcelBuilderUtil.getDefaultStyle(workbook)
      val colSize = collection.mutable.HashMap[Int,Int]()

      // keeps the largest content length seen for each column
      def setSize(size:Int,col:Int): Unit ={
        if(colSize.getOrElse(col,0)<size) colSize.update(col,size)
      }

      data.foreach{ dataRow =>
        val row = worksheet.createRow(rowIndex)
        var colIndex = 0

        dataRow.foreach{ dataCell =>
          val cell = row.createCell(colIndex)
          val value : String = dataCell.value.getOrElse("")
          // An empty value is always typed as string, whatever cellType says.
          val cellType = if(value.length>0) dataCell.cellType.getOrElse("string") else "string"
          val color = dataCell.color.getOrElse("white")

          if(rowIndex!=0) {
            setSize(value.length,colIndex)
            cell.setCellStyle(ExcelBuilderUtil.setStyleCell(cellType, color, workbook,defaultStyle, dataCell.format))
            ExcelBuilderUtil.setCellValue(cellType, value, cell, dataCell.format)
            cell.setCellType(ExcelBuilderUtil.setTypeCell(cellType, value))
          } else {
            // Header text counts double toward column width, so a 5-character header reserves room
            // for 10.
            setSize(value.length*2,colIndex)
            cell.setCellStyle(ExcelBuilderUtil.setHeaderStyleCell(workbook))
            ExcelBuilderUtil.setCellValue(cellType, value, cell)
            cell.setCellType(ExcelBuilderUtil.setHeaderTypeCell())
            nbCols+=1
          }
          colIndex+=1
        }
        rowIndex+=1
      }
      var j=0
      // nbCols counts header cells, and the loop runs up to nbCols inclusive. A column with no
      // recorded size gets 300 units, and 20 characters give 6000 units, below the 65280 cap.
      while(j<=nbCols){
        if(!worksheet.isColumnBroken(j)){
          val newSize = colSize.getOrElse(j,1)*300
          worksheet.setColumnHidden(j, false)
          // width is capped at the maximum allowed by Excel (255 characters)
          worksheet.setColumnWidth(j, if(newSize<255*256) newSize else 255*256 )
        }
        j+=1
      }

      workbook.write(byteOut)
      byteOut.close()

      byteOut.toByteArray
    } finally workbook.dispose()
  }
}
