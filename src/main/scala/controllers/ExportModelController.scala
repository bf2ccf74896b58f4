/*
 * Lists model file names for a station type, and fills a Jasper report from JSON data to write a
 * PDF. Both methods take a JSON message and return a JSON string. On a parse failure they log the
 * error and answer with an empty JSON array. The listing reads the root folder from the
 * MODELS_DIRECTORY environment variable, and the PDF method returns the path it wrote to.
 */
package controllers

import java.io.{ByteArrayInputStream, File, FileOutputStream}
import javax.inject.Inject

import constants.StationTypeConstants
import domain.GenerateModelPdf
import fr.belrabex.daeau.job.model.JobState
import fr.belrabex.rabbitmq.util.LogUtil
import fr.belrabex.utils.JobLogUtil
import net.sf.jasperreports.engine.data.JsonDataSource
import net.sf.jasperreports.engine.{JasperExportManager, JasperFillManager}
import play.api.libs.json.{JsPath, JsValue, Json, Reads}

class ExportModelController @Inject()(implicit logUtil: LogUtil, jobLogUtil: JobLogUtil) {

	/**
	 * Reads only the "stationType" field and ignores any other fields in the message.
	 */
	val stationTypeReads: Reads[String] = (JsPath \ "stationType").read[String]

	def getModelFilesByType(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
		message.validate[String](stationTypeReads).fold(
			error => {
				logUtil.error(s"Can't parse json on getting Model Files by type: $error")
				Json.toJson(Seq[String]()).toString()
			},
			stationType => {
				sys.env.get("MODELS_DIRECTORY") match {
					case Some(directory) =>
						// Each station type has its own sub-directory of models
						val modelsDirectory = stationType match {
							case StationTypeConstants.STATION_TYPE_PIEZOMETER => directory + "PIEZOMETRIE/"
							case StationTypeConstants.STATION_TYPE_QUALITOMETER => directory + "QUALITE/"
							case StationTypeConstants.STATION_TYPE_HYDROMETER => directory + "HYDROMETRIE/"
							case StationTypeConstants.STATION_TYPE_PLUVIOMETER => directory + "PLUVIOMETRIE/"
							case StationTypeConstants.STATION_TYPE_QUALITOMETER_RESEARCH => directory + "QUALITE/BILANS/"
							case _ => directory
						}

						val file = new File(modelsDirectory)
						// A missing folder answers "[]" instead of failing. Only regular files are
						// listed, by bare name without their path.
						if (file.exists && file.isDirectory) {
							Json.toJson(file.listFiles.filter(_.isFile).map(_.getName).toList).toString()
						} else {
							Json.toJson(Seq[String]()).toString()
						}

					case None => Json.toJson(Seq[String]()).toString()
				}
			}
		)
	}

	def generateModelPdf(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
		message.validate[GenerateModelPdf](GenerateModelPdf.generateModelPdfRead).fold(
			error => {
				logUtil.error(s"Can't parse json on getting Model Files by type: $error")
				Json.toJson(Seq[String]()).toString()
			},
			generateModelPdf => {

				// The JSON text is the report's data source, read back as UTF-8 bytes.
				val targetStream = new ByteArrayInputStream(generateModelPdf.pdfJsonString.getBytes("UTF-8"))
				val jsonDataSource: JsonDataSource = new JsonDataSource(targetStream)
				val params: java.util.Map[String,Object] = new java.util.HashMap()

				if(generateModelPdf.jobExecutionId.isDefined) {
					jobLogUtil.log(generateModelPdf.jobExecutionId.get,
					               JobState.INFO,
					               "Start generating the pdf from the template",
					               "")
				}

				// Filling runs before the output file is opened, so a fill error leaves no file
				// behind. The parameter map passed to the report stays empty.
				val jasperPrint = JasperFillManager.fillReport(generateModelPdf.fileNameJasper, params, jsonDataSource)
				val file = new File(generateModelPdf.outFile)
				val outputStream = new FileOutputStream(file)
				// The finally block releases the output file handle even when the export throws.
				try {
					JasperExportManager.exportReportToPdfStream(jasperPrint, outputStream)
				} finally {
					outputStream.close()
				}

				Json.obj("targetPath" -> generateModelPdf.outFile).toString()
			}
		)
	}
}
