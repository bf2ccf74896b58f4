package fr.belrabex.daeau.quality.domain.input

import org.joda.time.DateTime

/**
 * The criteria of an indices research. The dashboard fields come from the dashboard screen;
 * indexesCode, when set, keeps the indices of these parameter codes.
 */
case class SearchIndicesInput(dashboardSiteZone: Seq[String],
                              dashboardZoneCodeSelected: String,
                              parameter: Option[String] = None,
                              support: Option[String] = None,
                              unit: Option[String] = None,
                              method: Option[String] = None,
                              producer: Option[Int] = None,
                              status: Option[String] = None,
                              qualification: Option[String] = None,
                              startDate: Option[DateTime] = None,
                              endDate: Option[DateTime] = None,
                              selectionResults: Option[Seq[String]] = None,
                              dashboardDateStart: Option[DateTime] = None,
                              nbMeasurementsSite: Option[Int] = None,
                              indexList: Option[Seq[String]] = None,
                              indexSelected: Option[String] = None,
                              indexComboList: Option[Seq[String]] = None,
                              indexComboSelected: Option[String] = None,
                              measurementStatusArray: Option[Seq[String]] = None,
                              measurementQualificationArray: Option[Seq[String]] = None,
                              indexesCode: Option[Seq[String]] = None)
