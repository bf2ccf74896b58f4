/*
 * Builds the weekly series, for weeks 1 to 52, shown on a territory irrigation dashboard:
 * hydrometric flows, ETP, temperature and rain from pluviometers, piezometer levels with
 * forecasts, and an agronomy block of cumulated needs, supplies and consumption. Each get*Values
 * method fetches measures for a past period and a scenario period through the imported measure
 * helpers and merges them. It then folds them into one IrrigData per week, using "-" as the text
 * when a week has no data. Piezometer weeks then pass through completeWithIPS and then
 * completeWithThresholds. getAgronomyPart opens its own transactions and calls getConsomedVolume
 * once per elapsed week.
 */
package dao

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import domain.territory.{GroupIrrigData, IrrigData, PiezoIrrigDatas}
import fr.belrabex.daeau.administration.itf.SieauParametersDao
import fr.belrabex.daeau.hydrometry.chronic.HydroChronicDao
import fr.belrabex.daeau.iaeau.constants.{GenericMeasuresConstants, IndicatorConstants}
import fr.belrabex.daeau.iaeau.dao.{CalculatedMeasureDao, GenericMeasuresDao, IAEauModelDao}
import fr.belrabex.daeau.materiel.domain.model.MaterielChronicle
import fr.belrabex.daeau.piezometry.itf.{MapSituationDao, PiezometerMeasureDao}
import fr.belrabex.daeau.pluviometry.itf.PluvioChronicDao
import fr.belrabex.daeau.referentials.managementUnits.model.ManagementUnitStationLink
import fr.belrabex.daeau.station.itf.StationThresholdDao
import fr.belrabex.daeau.station.mapSituation.thresholdIndicator.ThresholdIndicatorResult
import fr.belrabex.daeau.station.mapSituation.{MapSituationRPC, MapSituationResult}
import fr.belrabex.daeau.station.threshold.StationThreshold
import fr.belrabex.utils.DateUtil._
import fr.belrabex.utils.HydrometryUtils._
import fr.belrabex.utils.PiezometryUtils._
import fr.belrabex.utils.PluviometryUtils._
import fr.belrabex.utils.StationTypeUtil.PIEZOMETRY
import fr.belrabex.utils.ThresholdUtil._
import fr.belrabex.utils.{MathUtil, StationTypeUtil}
import org.joda.time.DateTime
import play.api.db.Database

import scala.annotation.tailrec

/**
 * The constructor parameters are declared implicit, so inside the class body they can fill
 * implicit parameter lists. getPiezoMeasures is the exception: it gets its two DAOs passed
 * explicitly.
 */
class TerritoryRseauDao @Inject() (implicit database: Database, sieauParametersDao: SieauParametersDao,
									pluvioChronicDao: PluvioChronicDao, hydroChronicDao: HydroChronicDao,
								   piezometerMeasureDao: PiezometerMeasureDao, iaEauModelDao: IAEauModelDao,
									stationThresholdDao: StationThresholdDao, mapSituationDao: MapSituationDao,
									calculatedMeasureDao: CalculatedMeasureDao, genericMeasuresDao: GenericMeasuresDao,
									mapSituationRPC: MapSituationRPC) {
	
	/**
	 * Adds up the weekly averages of all given stations, summing across stations rather than
	 * averaging. For example, station flows of 1.2 and 2.5 in week 10 give 3.7 for that week. Past
	 * and scenario values share one pool keyed by week number, so a week number found in both
	 * periods is summed over both.
	 */
	def getHydrosValues(hydros: Seq[ManagementUnitStationLink], firstDatePast: DateTime, lastDatePast: DateTime,
						firstDateScenar: DateTime, lastDateScenar: DateTime)(implicit c: Connection): Seq[IrrigData] = {
		
		// Dates are mapped to ISO week numbers, which run from 1 to 53. A week-53 value lands in
		// no slot because the loop below only covers weeks 1 to 52.
		val hydrosValuesByWeekPast = hydros.flatMap(s => getHydroMeasures(s.stationId.toInt, -1, Some(firstDatePast),
			Some(lastDatePast), None, Some("WEEK_AVERAGE")).map(d => IrrigData(d.date.getWeekOfWeekyear, Some(2), Some(d.hydroId), d.dataType, d.value)))
		val hydrosValuesByWeekScenar = hydros.flatMap(s => getHydroMeasures(s.stationId.toInt, -1, Some(firstDateScenar),
			Some(lastDateScenar), None, Some("WEEK_AVERAGE")).map(d => IrrigData(d.date.getWeekOfWeekyear, Some(2), Some(d.hydroId), d.dataType, d.value)))
		
		val allHydrosValues = hydrosValuesByWeekPast ++ hydrosValuesByWeekScenar
		
		(1 to 52).map(week => {
			val valuesToTake = allHydrosValues.filter(d => d.week.equals(week) && d.value.isDefined)
			// Weeks where no station has a value give None rather than 0, so the displayed text
			// becomes "-". The getOrElse never fires because the filter keeps only defined values.
			val sum = if(valuesToTake.isEmpty) None else Some(valuesToTake.map(d => d.value.getOrElse(0.0)).sum)
			
			// The result is a total over stations, so it carries no station id. It uses -1 as its
			// data type.
			IrrigData(week, Some(2), None, -1, MathUtil.roundAt2(sum),
				if(sum.isDefined) Some(MathUtil.roundAt(1, MathUtil.roundAt2(sum).get)+"") else Some("-"))
		})
	}
	
	def getETPValues(pluvios: Seq[ManagementUnitStationLink], firstDatePast: DateTime, lastDatePast: DateTime,
					 firstDateScenar: DateTime, lastDateScenar: DateTime, actualWeek: Int)(implicit c: Connection): Seq[IrrigData] = {
		
		// These lines split the share of 1 that explicit coefficients leave free equally among
		// stations without a coefficient. For example, real coefficients 0.5, none and none give a
		// default of (1 − 0.5) / 2 = 0.25 and a total of 1.0. When explicit coefficients already
		// reach 1 the default is 0. When every station has a coefficient, the default is never
		// read.
		val pluviosReal = pluvios.filter(p => p.real.getOrElse(false))
		val coeffRealTotal = pluviosReal.map(p => p.coeffReal.getOrElse(0.0)).sum
		val coeffRealDefault = if(coeffRealTotal < 1.0) (1.0-coeffRealTotal)/pluviosReal.filter(p => p.coeffReal.isEmpty).length else 0.0
		val coeffRealTotalWithDefaults = pluviosReal.map(p => p.coeffReal.getOrElse(coeffRealDefault)).sum

		// This block repeats the same default-share rule for the forecast (previ) station list and
		// its coefficients.
		val pluviosPrevi = pluvios.filter(p => p.previ.getOrElse(false))
		val coeffPreviTotal = pluviosPrevi.map(p => p.coeffPrevi.getOrElse(0.0)).sum
		val coeffPreviDefault = if(coeffPreviTotal < 1.0) (1.0-coeffPreviTotal)/pluviosPrevi.filter(p => p.coeffPrevi.isEmpty).length else 0.0
		val coeffPreviTotalWithDefaults = pluviosPrevi.map(p => p.coeffPrevi.getOrElse(coeffPreviDefault)).sum

		// ETP GLOBAL SUM
		val etpValuesByWeekPast = pluvios.filter(p => p.real.getOrElse(false)).flatMap(s => getPluvioMeasures(s.stationId.toInt, 3,
			Some(firstDatePast), Some(lastDatePast), None, Some("SUM"))
			.map(d => IrrigData(d.date.getWeekOfWeekyear, Some(4), Some(d.pluvioId), d.dataType, d.value)))

		// Only previ stations are queried for the scenario period, and their values are flagged
		// isPredict. Past values come only from real stations.
		val etpValuesByWeekScenar = pluvios.filter(p => p.previ.getOrElse(false)).flatMap(s => getPluvioMeasures(s.stationId.toInt, 3,
			Some(firstDateScenar), Some(lastDateScenar), None, Some("SUM"))
			.map(d => IrrigData(d.date.getWeekOfWeekyear, Some(4), Some(d.pluvioId), d.dataType, d.value, isPredict = Some(true))))

		val allEtpValues = etpValuesByWeekPast ++ etpValuesByWeekScenar

		(1 to 52).map(week => {
			val valuesToTake = allEtpValues.filter(d => d.week.equals(week) && d.value.isDefined)
			val sumETP = if(valuesToTake.isEmpty) None else Some(valuesToTake.map(d => {
				val pluvioCoeff =
					// Weeks up to actualWeek weight each station by its real coefficient, and
					// later weeks by its previ coefficient. A station absent from that list weighs
					// 0, and one without a coefficient takes the default share.
					if(week <= actualWeek)
						pluviosReal.find(s => s.stationId.equals(d.stationId.get)).map(p => p.coeffReal.getOrElse(coeffRealDefault)).getOrElse(0.0)
					else
						pluviosPrevi.find(s => s.stationId.equals(d.stationId.get)).map(p => p.coeffPrevi.getOrElse(coeffPreviDefault)).getOrElse(0.0)
				d.value.getOrElse(0.0) * pluvioCoeff
			}).sum)

			// The weighted sum is divided by the matching coefficient total, which gives a
			// weighted mean rounded to a whole number. For example, 20 at 0.5, 30 at 0.25 and 10
			// at 0.25 give (10 + 7.5 + 2.5) / 1.0 = 20.
			val averageETP = (if(sumETP.isDefined){
				if(week <= actualWeek)
					Some(sumETP.get/coeffRealTotalWithDefaults)
				else
					Some(sumETP.get/coeffPreviTotalWithDefaults)
				} else None
			).map(_.round.toDouble)

			// Past values precede scenario values in the merged list, so isPredict is true only
			// when the week's first value came from the scenario period.
			IrrigData(week, Some(4), None, 3, averageETP, if(averageETP.isDefined) Some(averageETP.get.toInt+"") else Some("-"), isPredict = valuesToTake.headOption.flatMap(_.isPredict))
		})
	}
	
	/**
	 * Works like getETPValues on data type 5, with two differences: every station is queried in
	 * both periods, and weeks are not filtered on a defined value. A week whose entries all lack a
	 * value therefore averages to 0, not "-".
	 */
	def getTempValues(pluvios: Seq[ManagementUnitStationLink], firstDatePast: DateTime, lastDatePast: DateTime,
					  firstDateScenar: DateTime, lastDateScenar: DateTime, actualWeek: Int)(implicit c: Connection): Seq[IrrigData] = {
		val pluviosReal = pluvios.filter(p => p.real.getOrElse(false))
		val coeffRealTotal = pluviosReal.map(p => p.coeffReal.getOrElse(0.0)).sum
		val coeffRealDefault = if(coeffRealTotal < 1.0) (1.0-coeffRealTotal)/pluviosReal.filter(p => p.coeffReal.isEmpty).length else 0.0
		val coeffRealTotalWithDefaults = pluviosReal.map(p => p.coeffReal.getOrElse(coeffRealDefault)).sum

		val pluviosPrevi = pluvios.filter(p => p.previ.getOrElse(false))
		val coeffPreviTotal = pluviosPrevi.map(p => p.coeffPrevi.getOrElse(0.0)).sum
		val coeffPreviDefault = if(coeffPreviTotal < 1.0) (1.0-coeffPreviTotal)/pluviosPrevi.filter(p => p.coeffPrevi.isEmpty).length else 0.0
		val coeffPreviTotalWithDefaults = pluviosPrevi.map(p => p.coeffPrevi.getOrElse(coeffPreviDefault)).sum

		// TEMP AVERAGE
		val tempValuesByWeekPast = pluvios.flatMap(s => getPluvioMeasures(s.stationId.toInt, 5,
			Some(firstDatePast), Some(lastDatePast), None, Some("WEEK_AVERAGE")).map(d => IrrigData(d.date.getWeekOfWeekyear, Some(4), Some(d.pluvioId), d.dataType, d.value)))

		val tempValuesByWeekScenar = pluvios.flatMap(s => getPluvioMeasures(s.stationId.toInt, 5,
			Some(firstDateScenar), Some(lastDateScenar), None, Some("WEEK_AVERAGE")).map(d => IrrigData(d.date.getWeekOfWeekyear, Some(4), Some(d.pluvioId), d.dataType, d.value, isPredict = Some(true))))

		val allTempValues = tempValuesByWeekPast ++ tempValuesByWeekScenar

		(1 to 52).map(week => {
			// A station that is not in the coefficient list used for this week contributes its
			// value times 0.
			val filteredValues = allTempValues.filter(d => d.week.equals(week))
			val sumTemp = if(filteredValues.isEmpty) None else Some(filteredValues.map(d => {
				val pluvioCoeff =
					if(week <= actualWeek)
						pluviosReal.find(s => s.stationId.equals(d.stationId.get)).map(p => p.coeffReal.getOrElse(coeffRealDefault)).getOrElse(0.0)
					else
						pluviosPrevi.find(s => s.stationId.equals(d.stationId.get)).map(p => p.coeffPrevi.getOrElse(coeffPreviDefault)).getOrElse(0.0)
				d.value.getOrElse(0.0) * pluvioCoeff
			}).sum)

			val averageTemp = (if(sumTemp.isDefined) {
				if(week <= actualWeek) Some(sumTemp.get/coeffRealTotalWithDefaults)
				else Some(sumTemp.get/coeffPreviTotalWithDefaults)
			} else None).map(_.round.toDouble)

			IrrigData(week, Some(4), None, 7, averageTemp, if(averageTemp.isDefined) Some(averageTemp.get.toInt+"") else Some("-"), isPredict = filteredValues.headOption.flatMap(_.isPredict))
		})
	}
	
	/**
	 * Works like getETPValues on data type 1, but every station is queried in both periods. Only
	 * stations in the list used for the week carry weight, and the others weigh 0.
	 */
	def getRainsValues(pluvios: Seq[ManagementUnitStationLink], firstDatePast: DateTime, lastDatePast: DateTime,
					   firstDateScenar: DateTime, lastDateScenar: DateTime, actualWeek: Int)(implicit c: Connection): Seq[IrrigData] = {
		val pluviosReal = pluvios.filter(p => p.real.getOrElse(false))
		val coeffRealTotal = pluviosReal.map(p => p.coeffReal.getOrElse(0.0)).sum
		val coeffRealDefault = if(coeffRealTotal < 1.0) (1.0-coeffRealTotal)/pluviosReal.filter(p => p.coeffReal.isEmpty).length else 0.0
		val coeffRealTotalWithDefaults = pluviosReal.map(p => p.coeffReal.getOrElse(coeffRealDefault)).sum

		val pluviosPrevi = pluvios.filter(p => p.previ.getOrElse(false))
		val coeffPreviTotal = pluviosPrevi.map(p => p.coeffPrevi.getOrElse(0.0)).sum
		val coeffPreviDefault = if(coeffPreviTotal < 1.0) (1.0-coeffPreviTotal)/pluviosPrevi.filter(p => p.coeffPrevi.isEmpty).length else 0.0
		val coeffPreviTotalWithDefaults = pluviosPrevi.map(p => p.coeffPrevi.getOrElse(coeffPreviDefault)).sum

		// RAIN SUM
		val rainValuesByWeekPast = pluvios.flatMap(s => getPluvioMeasures(s.stationId.toInt, 1, Some(firstDatePast),
			Some(lastDatePast), None, Some("SUM")).map(d => IrrigData(d.date.getWeekOfWeekyear, Some(4), Some(d.pluvioId), d.dataType, d.value)))
		
		val rainValuesByWeekScenar = pluvios.flatMap(s => getPluvioMeasures(s.stationId.toInt, 1, Some(firstDateScenar),
			Some(lastDateScenar), None, Some("SUM")).map(d => IrrigData(d.date.getWeekOfWeekyear, Some(4), Some(d.pluvioId), d.dataType, d.value, isPredict = Some(true))))
		
		val allRainValues = rainValuesByWeekPast ++ rainValuesByWeekScenar

		(1 to 52).map(week => {
			val valuesToTake = allRainValues.filter(d => d.week.equals(week) && d.value.isDefined)
			val sumRain = if(valuesToTake.isEmpty) None else Some(valuesToTake.map(d => {
				val pluvioCoeff =
					if(week <= actualWeek)
						pluviosReal.find(s => s.stationId.equals(d.stationId.get)).map(p => p.coeffReal.getOrElse(coeffRealDefault)).getOrElse(0.0)
					else
						pluviosPrevi.find(s => s.stationId.equals(d.stationId.get)).map(p => p.coeffPrevi.getOrElse(coeffPreviDefault)).getOrElse(0.0)
				d.value.getOrElse(0.0) * pluvioCoeff
			}).sum)

			val averageRain = (if(sumRain.isDefined){
				if(week <= actualWeek)
					Some(sumRain.get/coeffRealTotalWithDefaults)
				else
					Some(sumRain.get/coeffPreviTotalWithDefaults)
			} else None).map(_.round.toDouble)

			// The value is already rounded, so the text is the whole number, for example "14".
			IrrigData(week, Some(4), None, 1, averageRain, if(averageRain.isDefined) Some(averageRain.get.round.toInt+"") else Some("-"), isPredict = valuesToTake.headOption.flatMap(_.isPredict))
		})
	}
	
	/**
	 * Builds one weekly series per piezometer in two passes. The first pass collects
	 * weekly-maximum measures, model forecasts and scenario measures. The second pass chooses per
	 * week between forecast and measured data, then adds IPS and threshold markers.
	 */
	def getPiezosValues(piezos: Seq[ManagementUnitStationLink], firstDatePast: DateTime, lastDatePast: DateTime,
						firstDateScenar: DateTime, lastDateScenar: DateTime, actualWeek: Int)(implicit c: Connection): Seq[PiezoIrrigDatas] = {
		// Uses the first piezometry map situation whose indicator type is IPS. When there is none,
		// no IPS marker is added.
		val ipsMapSituation = mapSituationDao.getAll(PIEZOMETRY)
			.find(m => m.indicatorType.contains(IndicatorConstants.IPS))

		val piezosValuesById = piezos.map(s => {
			// values on past
			val piezoMeasures = getPiezoMeasures(s.stationId.toInt, -1, Some(firstDatePast), Some(lastDatePast),
				None, Some("WEEK_MAX"), Some(1))(piezometerMeasureDao, sieauParametersDao)
			// The date of the last past measure returned, or the current time when there is none.
			// It is the cutoff after which forecasts are kept, and the week after which forecast
			// data replaces measures.
			val lastMeasureDate = piezoMeasures.lastOption.map(_.date).getOrElse(new DateTime())
			val valuesPast = piezoMeasures.map(d =>	IrrigData(d.date.getWeekOfWeekyear, Some(1), Some(d.piezoId), d.dataType, d.value, dateUsed = Some(d.date)))

			// values on previ
			val valuesPrevi = iaEauModelDao.getModels(s.stationId.toInt, StationTypeUtil.PIEZOMETRY)
				.find(_.typeModel == "METEO_NAPPES")
				.map(model =>
					calculatedMeasureDao.getMeasuresWC(s.stationId.toInt, StationTypeUtil.PIEZOMETRY)
						.filter(_.idModel.get.equals(model.idModel))
						.filter(d => d.date.getMillis > lastMeasureDate.getMillis)
				).getOrElse(Seq())

			// values on scenar
			val valuesScenar = getPiezoMeasures(s.stationId.toInt, -1, Some(firstDateScenar), Some(lastDateScenar),
				None, Some("WEEK_MAX"), Some(1))(piezometerMeasureDao, sieauParametersDao).map(d => IrrigData(d.date.getWeekOfWeekyear, Some(1), Some(d.piezoId), d.dataType, d.value, dateUsed = Some(d.date), isPredict = Some(true)))

			// The code text stays empty until the second pass looks it up. Forecasts come from the
			// first METEO_NAPPES model and only include calculated measures dated after the
			// cutoff.
			PiezoIrrigDatas(s.stationId, "", valuesPast ++ valuesScenar, Some(valuesPrevi), Some(lastMeasureDate))
		})

		val allThresholds = stationThresholdDao.getAllStationThresholds(StationTypeUtil.PIEZOMETRY)

		// This flag is shared by all piezometers. Once any one has forecasts, every piezometer
		// uses only forecasts after its own last-measure week, so one without forecasts shows "-"
		// there and its scenario values are ignored.
		val atLeastOnePrevi = piezosValuesById.exists(p => !p.modelDatas.getOrElse(Seq()).isEmpty)

		// weekly values completed with previ, ips & thresholds
		piezosValuesById.map((p: PiezoIrrigDatas) => {
			val piezosValues = (1 to 52).map(week => {
				// The week comparison ignores the year. lastMeasureDate is always set by the first
				// pass.
				val (value, dateUsed, isPredict) = if(week > p.lastMeasureDate.get.getWeekOfWeekyear && atLeastOnePrevi){
					val valuesPreviToTake = p.modelDatas.getOrElse(Seq()).filter(d => d.date.getWeekOfWeekyear.equals(week) && d.value.isDefined)
					// Takes the highest forecast of the week and the date of that highest
					// forecast.
					if(valuesPreviToTake.nonEmpty) (Some(valuesPreviToTake.map(_.value.get).max), Some(valuesPreviToTake.maxBy(_.value.get).date), Some(true))
						else (None, None, None)
				} else {
					val valuesToTake = p.datas.filter(d => d.week.equals(week) && d.value.isDefined)
					// The value is the week's maximum, but its date and predict flag come from the
					// first entry of the week, which need not be the maximum.
					if(valuesToTake.nonEmpty) (Some(valuesToTake.map(_.value.get).max), valuesToTake.head.dateUsed, valuesToTake.head.isPredict)
					else (None, None, None)
				}
				IrrigData(week, Some(1), Some(p.piezoId), -1, MathUtil.roundAt2(value),
					if(value.isDefined) Some(MathUtil.roundAt2(value.get)+"") else Some("-"), dateUsed, isPredict = isPredict)
			})

			// Anorm's single fails unless exactly one row matches, so each piezometer needs
			// exactly one codebss.
			val piezoCode = SQL"select codebss from piezometres where codepiezometre=${p.piezoId}".as(scalar[String].single)
			val allIps: Seq[MapSituationResult] = ipsMapSituation.map(ms => mapSituationRPC.getMapSItuationResults(ms.toMapSituation, StationTypeUtil.PIEZOMETRY, None, Some(Seq(p.piezoId.toInt)))).getOrElse(Seq())
			// Keeps the thresholds whose code option holds this piezometer's codebss.
			val thresholds = allThresholds.filter(t => t.code.contains(piezoCode))

			// IPS markers are added first and threshold markers second. Both read dateUsed of
			// every valued week.
			val valuesWithIPS = if(allIps.nonEmpty) completeWithIPS(piezosValues.toList, Nil, allIps) else piezosValues
			val valuesWithThresholds = if(thresholds.nonEmpty) completeWithThresholds(valuesWithIPS.toList, Nil, thresholds) else valuesWithIPS

			PiezoIrrigDatas(p.piezoId, piezoCode, valuesWithThresholds)
		})
	}

	/**
	 * Walks the weeks while building a reversed accumulator and reverses it at the end. Weeks
	 * without a value pass unchanged. A valued week takes the first IPS result dated strictly
	 * after its dateUsed and strictly before dateUsed plus 15 days, and gets that result's colour,
	 * trend label and threshold name. With no such result the week is left as it is.
	 */
	@tailrec
	final def completeWithIPS(rest: List[IrrigData], completed: List[IrrigData], allIps: Seq[MapSituationResult]) : (Seq[IrrigData]) = rest match {
		case Nil => completed.reverse
		case h :: tail if h.value.isEmpty => completeWithIPS(tail, h :: completed, allIps)
		case h :: tail =>
			allIps.find(ips => ips.indicatorDate.get.getMillis > h.dateUsed.get.getMillis && ips.indicatorDate.get.getMillis < h.dateUsed.get.plusDays(15).getMillis) match {
			case None => completeWithIPS(tail, h :: completed, allIps)
			case Some(ips) => completeWithIPS(tail, h.copy(ipsColor = ips.trendColor, ipsTrend = ips.trendLabel, ipsTooltip = ips.thresholdName) :: completed, allIps)
		}
	}

	/**
	 * Same accumulator walk as completeWithIPS. Each valued week gets a threshold colour and
	 * tooltip from getMeasureThresholdState. With no entry in supThresholds, the week is green and
	 * its tooltip shows the highest threshold value at that date.
	 */
	@tailrec
	final def completeWithThresholds(rest: List[IrrigData], completed: List[IrrigData], thresholds: Seq[StationThreshold]) : (Seq[IrrigData]) = rest match {
		case Nil => completed.reverse
		case h :: tail if h.value.isEmpty => completeWithThresholds(tail, h :: completed, thresholds)
		case h :: tail =>
			val thresholdState = getMeasureThresholdState(h.value.get, h.dateUsed.get, thresholds)
			val (tooltip, color) = if (thresholdState.supThresholds.isEmpty) {
				(Some("Surveillance (> " + thresholds.map(t => getThresholdValue(t, h.dateUsed.get)).max + ")"), Some("green"))
			} else {
				// Of the thresholds listed in supThresholds, the one with the lowest value is
				// reported. Its numeric colour is mapped through THRESHOLD_INDICATOR_CLASS,
				// falling back to "black".
				val overrunThreshold = thresholdState.supThresholds.minBy(_.value)
				val thresholdValue = getThresholdValue(overrunThreshold, h.dateUsed.get)
				(Some(overrunThreshold.name.getOrElse("") + " (< " + thresholdValue + ")"),
					Some(ThresholdIndicatorResult.THRESHOLD_INDICATOR_CLASS.getOrElse(overrunThreshold.color.getOrElse(0.0).toInt, "black")))
			}
			completeWithThresholds(tail, h.copy(thresholdColor = color, thresholdTooltip = tooltip) :: completed, thresholds)
	}
	
	/**
	 * Builds nine weekly series from generic measures grouped by week number and from rainValues.
	 * It folds weeks 1 to 52 to carry running totals, then transposes the 52 rows of nine into
	 * nine series of 52.
	 */
	def getAgronomyPart(rainValues: Seq[IrrigData], uge: Long, year: Long, actualWeek: Long): GroupIrrigData = {
		val scriptResults = genericMeasuresDao.getMeasures(
			GenericMeasuresConstants.OBJECT_GLOBAL, 0,
			GenericMeasuresConstants.MEASURE_TYPE_RSEAU_TERRITORY_RESULT).groupBy(m => weekNb(m.date.get)
		)

		val tensions = genericMeasuresDao.getMeasures(
			GenericMeasuresConstants.OBJECT_GLOBAL, 0,
			GenericMeasuresConstants.MEASURE_TYPE_RSEAU_CHRONO_TENSION).groupBy(m => weekNb(m.date.get)
		)

		// One transaction reads the points of the UGE and their authorised volume for the year. A
		// point belongs when its sub-UGE matches, or when it has no sub-UGE and its UGE matches.
		// SQL sum over no rows gives None. An empty point list skips the query and gives 0.
		val (allPointsUGE, volumeAuthTotal) = database.withTransaction(
			implicit c => {
				val allPoints = SQL"""select ai.codeinstallation from aep_installations ai where codesousuge=$uge or (codesousuge is null and codeuge=$uge)""".as(scalar[Long].*)
				val volumeAuth =
					if(allPoints.nonEmpty)
						SQL"""select sum(apv.volumeautorise) from agri_prel_volumes apv where apv.codeinstallation in ($allPoints) and apv.anneedemande=$year;""".as(scalar[Option[Double]].single)
					else
						Some(0.0)
				(allPoints, volumeAuth)
			}
		)

		// The accumulator holds the reversed weekly rows and the running totals of water
		// requirement, rain and irrigation.
		val agro = (1 to 52)
			.foldLeft((Seq[Seq[IrrigData]](), 0.0, 0.0, 0.0))((acc: (Seq[Seq[IrrigData]], Double, Double, Double), week: Int) => {
			val (list, wrCumul, rainCumul, irrigCumul) = acc

			val results = scriptResults.getOrElse(week, Seq())
			
			// For each week, value holds the water requirement, value2 the irrigation and value3
			// the ETR. Each is summed over that week's results, and a week without results gives
			// 0.
			val waterRequirementWeek = results.flatMap(_.value).sum
			val waterRequirement = toIrrigData(week, Some(waterRequirementWeek))

			val irrigWeek = results.flatMap(_.value2).sum
			val irrig = toIrrigData(week, Some(irrigWeek))

			val ETR = toIrrigData(week, Some(results.flatMap(_.value3).sum))

			val wrCumul2 = wrCumul + waterRequirementWeek
			val wrCumulIrrig = toIrrigData(week, Some(wrCumul2))

			// rainValues is read by position, so it must hold weeks 1 to 52 in order, as
			// getRainsValues returns them. A week without rain counts as 0.
			val rainWeek = rainValues(week-1).value.getOrElse(0.0)
			val rainCumul2 = rainCumul + rainWeek
			val rainCumulIrrig = toIrrigData(week, Some(rainCumul2))

			val irrigCumul2 = irrigCumul + irrigWeek
			val irrigCumulIrrig = toIrrigData(week, Some(irrigCumul2))

			// Share of cumulated water supplied by irrigation. For example, irrigation 30 and rain
			// 70 give 30 / (30 + 70) × 100 = 30. There is no share while both are 0.
			val percentCoverByIrrig = toIrrigData(week, if (irrigCumul2 + rainCumul2 == 0) None else Some(irrigCumul2/(irrigCumul2+rainCumul2)*100))
			
			val authValues = results.flatMap(_.value4)
			// Only weeks up to actualWeek get a value, and none without an authorised volume. Each
			// one re-queries the consumption cumulated from week 1.
			val percentVolumeAuthorized = toIrrigData(week,
				if(volumeAuthTotal.exists(_ != 0) && week <= actualWeek)
					Some(getConsomedVolume(allPointsUGE, week, year.toInt)/volumeAuthTotal.get*100)
				else
					None
			)
			
			// The week's highest tension, or None when no tension measure has a value.
			val tensionsWeek = tensions.getOrElse(week, Seq())
			val tensionIrrig = toIrrigData(week, if(tensionsWeek.flatMap(_.value).nonEmpty) Some(tensionsWeek.flatMap(_.value).max) else None)

			(Seq(waterRequirement, irrig, ETR, wrCumulIrrig, rainCumulIrrig, irrigCumulIrrig, percentCoverByIrrig, percentVolumeAuthorized, tensionIrrig) +: list, wrCumul2, rainCumul2, irrigCumul2)
		})._1.reverse.transpose
		
		// Indexes 0 to 8 follow the order of each weekly row. The first five series are left
		// empty.
		GroupIrrigData(
			Seq(), Seq(), Seq(), Seq(), Seq(),
			agro.head, agro(1), agro(2), agro(3), agro(4), agro(5), agro(6), agro(7), agro(8)
		)
	}
	
	/**
	 * The value is rounded, but the text truncates the raw value. For example, 12.87 gives the
	 * text "12".
	 */
	def toIrrigData(week: Int, value: Option[Double]): IrrigData = {
		IrrigData(week, value = value.map(v => MathUtil.roundAt2(v)), stringValue = if(value.isDefined) value.map(_.toInt+"") else Some("-"))
	}
	
	/**
	 * Sums the consumption read by meters on the given points between the Sunday of week 1 and the
	 * Sunday of the given week of year. Meters are linked through situations of type 7 on those
	 * points, or type 8 sited on such a situation. In either case the situation must overlap the
	 * period. Times of day come from the current clock.
	 */
	def getConsomedVolume(allPointsId: Seq[Long], week: Int, year: Int) : Double = {
		val firstDateConso = new DateTime().withYear(year).withWeekOfWeekyear(1).withDayOfWeek(7)
		val lastDateConso = new DateTime().withYear(year).withWeekOfWeekyear(week).withDayOfWeek(7)

		// The measures are loaded in one transaction and processed per meter in a second one.
		val allChronicles = database.withTransaction(implicit c => {
			SQL"""select *
				     from mat_chroniques mc
				     where mc.typemateriel = 'divers'
				       and mc.typemesure = 2
		   			   and mc.datemesure >= ${firstDateConso.toDate}
		   			   and mc.datemesure <= ${lastDateConso.toDate}
				       and mc.idmateriel in (
				         select mds.id
				         from mat_divers_situations mds
				         where mds.typesite = 7
				           and mds.codesite in ($allPointsId)
				           AND (
				                 (mds.datesituation isnull OR mds.datesituation <= ${lastDateConso.toDate})
				                 AND (mds.datefinsituation isnull OR mds.datefinsituation >= ${firstDateConso.toDate})
				             )
				         union
				         (select mds.id
				          from mat_divers_situations mds
				          where mds.typesite = 8
				            and mds.codesite in (
				              select mds.id
				              from mat_divers_situations mds
				              where mds.typesite = 7
				                and mds.codesite in ($allPointsId)
				                AND (
				                      (mds.datesituation isnull OR mds.datesituation <= ${lastDateConso.toDate})
				                      AND (mds.datefinsituation isnull OR mds.datefinsituation >= ${firstDateConso.toDate})
				                  )
				          )
				            AND (
				                  (mds.datesituation isnull OR mds.datesituation <= ${lastDateConso.toDate})
				                  AND (mds.datefinsituation isnull OR mds.datefinsituation >= ${firstDateConso.toDate})
				              ))
				 );""".as(MaterielChronicle.parser.*)
		})

		database.withTransaction(implicit c => {
			// For each meter, consumption is its last reading minus its first reading, times its
			// reading coefficient. A meter with a single reading counts as 0.
			allChronicles.groupBy(_.idMat).map(v =>
				if(v._2.length > 1) {
					// A missing row or a null coefficient both mean 1.0. singleOpt fails if
					// several rows match.
					val coeff = SQL"select coefflecture from mat_comptages where codeinstallation=${v._1}".as(scalar[Option[Double]].singleOpt).flatten
					// Readings sorted by date. For example, 1200 then 1500 with coefficient 10
					// give (1500 − 1200) × 10 = 3000.
					val sortedChronicles = v._2.sortBy(_.measureDate.get.getMillis)
					(sortedChronicles.last.value.getOrElse(0.0) - sortedChronicles.head.value.getOrElse(0.0))*coeff.getOrElse(1.0)
				} else 0.0
			).sum
		})
	}
}
