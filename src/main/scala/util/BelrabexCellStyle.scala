/*
 * Builds Apache POI cell styles for one workbook and caches them in a map keyed by kind, format
 * and color, so each combination is created only once per map. getStyle chooses alignment and data
 * format by cell kind, filling in a default format when none is given. It hands any fill color to
 * putStyleColor and stores the new style before returning it.
 */
package util

import org.apache.poi.ss.usermodel.{CellStyle, FillPatternType, HorizontalAlignment, IndexedColors, Workbook}

import scala.collection.mutable

/**
 * The styles map defaults to a fresh one; passing an existing map shares its cached styles with
 * this instance.
 */
case class BelrabexCellStyle(wb: Workbook, styles: mutable.HashMap[String, CellStyle] = new mutable.HashMap[String, CellStyle]()) {
  def getStyle(cellType: String, cellFormat: Option[String], color: Option[String] = None): CellStyle = {
    // Cache-key suffix for the color: Some("red") gives ":red" and None gives "", so an uncolored
    // style gets a key such as "integer".
    val colorPattern = color.map(":" + _).getOrElse("")
    cellType match {
      // The key includes the format, defaulting to "0.000", so format Some("0.00") with color red
      // is cached under "number:0.00:red"; the block runs only on a cache miss.
      case "number" => styles.getOrElse("number:" + cellFormat.getOrElse("0.000") + colorPattern, {
        val c: CellStyle = wb.createCellStyle()
        c.setAlignment(HorizontalAlignment.RIGHT)
        c.setDataFormat(wb.createDataFormat().getFormat(cellFormat.getOrElse("0.000")))
        putStyleColor(c, color)
        styles.put("number:" + cellFormat.getOrElse("0.000") + colorPattern, c)
        c
      })
      // Integer and right keys leave out cellFormat, so any format passed is ignored and each
      // color gets one shared style.
      case "integer" => styles.getOrElse("integer" + colorPattern, {
        val c: CellStyle = wb.createCellStyle()
        c.setAlignment(HorizontalAlignment.RIGHT)
        putStyleColor(c, color)
        styles.put("integer" + colorPattern, c)
        c
      })
      case "right" => styles.getOrElse("right" + colorPattern, {
        val c: CellStyle = wb.createCellStyle()
        c.setAlignment(HorizontalAlignment.RIGHT)
        putStyleColor(c, color)

        styles.put("right" + colorPattern, c)
        c
      })
      case "date" => styles.getOrElse("date:" + cellFormat.getOrElse("dd/MM/yyyy") + colorPattern, {
        val c: CellStyle = wb.createCellStyle()
        c.setDataFormat(wb.createDataFormat().getFormat(cellFormat.getOrElse("dd/MM/yyyy")))
        putStyleColor(c, color)
        styles.put("date:" + cellFormat.getOrElse("dd/MM/yyyy") + colorPattern, c)
        c
      })
      case "datehour" => styles.getOrElse("datehour:" + cellFormat.getOrElse("dd/MM/yyyy HH:mm:ss") + colorPattern, {
        val c: CellStyle = wb.createCellStyle()
        c.setDataFormat(wb.createDataFormat().getFormat(cellFormat.getOrElse("dd/MM/yyyy HH:mm:ss")))
        putStyleColor(c, color)
        styles.put("datehour:" + cellFormat.getOrElse("dd/MM/yyyy HH:mm:ss") + colorPattern, c)
        c
      })
      // Any other kind gets a plain style keyed by the kind name itself, with only the color
      // applied.
      case _ => styles.getOrElse(cellType + colorPattern, {
        val c: CellStyle = wb.createCellStyle()
        putStyleColor(c, color)
        styles.put(cellType + colorPattern, c)
        c
      })
    }

  }

  private def putStyleColor (style: CellStyle, color: Option[String]): Unit = {
    color.foreach(c => {
      // Several names share one index, such as blue, cyan and lightblue, and unknown names fall
      // back to white instead of failing.
      val index = c match {
        case "red" => IndexedColors.RED.getIndex
        case "blue" | "cyan" | "lightblue" => IndexedColors.LIGHT_BLUE.getIndex
        case "green" => IndexedColors.GREEN.getIndex
        case "yellow" => IndexedColors.YELLOW.getIndex
        case "orange" => IndexedColors.ORANGE.getIndex
        case "gray" => IndexedColors.GREY_40_PERCENT.getIndex
        case "black" => IndexedColors.BLACK.getIndex
        case "darkmagenta" => IndexedColors.DARK_RED.getIndex
        case "darkblue" => IndexedColors.BLUE.getIndex
        case "lightgreen" => IndexedColors.LIGHT_GREEN.getIndex
        case "lightcyan" => IndexedColors.LIGHT_TURQUOISE.getIndex
        case "indianred" => IndexedColors.DARK_RED.getIndex
        case "magenta" => IndexedColors.BROWN.getIndex
        case "lightyellow" => IndexedColors.GOLD.getIndex
        case "whitesmoke" => IndexedColors.LIME.getIndex
        case _ => IndexedColors.WHITE.getIndex
      }
      style.setFillForegroundColor(index)
      // A solid pattern makes the foreground color show as the cell fill.
      style.setFillPattern(FillPatternType.SOLID_FOREGROUND)
    })
  }

}
