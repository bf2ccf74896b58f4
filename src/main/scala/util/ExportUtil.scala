/*
 * Turns one chronic measure into a row of ExportedData cells for the piezometer, hydrometry or
 * pluviometry type. Each row holds the date with its pattern and a "datehour" type, then the value
 * with a "0.00" pattern and a "number" type. A third cell holding "1" is added only when
 * initialPoint contains 1, so rows may have two or three cells.
 */
package util

import fr.belrabex.daeau.export.ExportedData
import fr.belrabex.daeau.hydrometry.chronic.HydroChronicMeasure
import fr.belrabex.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.belrabex.daeau.pluviometry.model.chronic.PluvioChronicMeasure

object ExportUtil {

  def exportMeasurePiezo(measure: PiezometerChronicRawMeasure) = {
    Seq(
      ExportedData(Some(measure.date.toString("dd/MM/yyyy HH:mm:ss")), Some("dd/MM/yyyy HH:mm:ss"), Some("datehour")),
      ExportedData(measure.value.map(_.toString), Some("0.00"), Some("number"))
    ) ++ (if (measure.initialPoint.contains(1)) Seq(ExportedData(Some("1"))) else Seq())
  }

  def exportMeasureHydro(measure: HydroChronicMeasure) = {
    Seq(
      ExportedData(Some(measure.date.toString("dd/MM/yyyy HH:mm:ss")), Some("dd/MM/yyyy HH:mm:ss"), Some("datehour")),
      ExportedData(measure.value.map(_.toString), Some("0.00"), Some("number"))
    ) ++ (if (measure.initialPoint.contains(1)) Seq(ExportedData(Some("1"))) else Seq())
  }

  def exportMeasurePluvio(measure: PluvioChronicMeasure) = {
    Seq(
      ExportedData(Some(measure.date.toString("dd/MM/yyyy HH:mm:ss")), Some("dd/MM/yyyy HH:mm:ss"), Some("datehour")),
      ExportedData(measure.value.map(_.toString), Some("0.00"), Some("number"))
    ) ++ (if (measure.initialPoint.contains(1)) Seq(ExportedData(Some("1"))) else Seq())
  }

}
