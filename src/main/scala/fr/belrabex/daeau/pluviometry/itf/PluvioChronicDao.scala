package fr.belrabex.daeau.pluviometry.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.pluviometry.anorms.AnormPluvioChronicDao
import fr.belrabex.daeau.pluviometry.model.chronic.PluvioChronicMeasure
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormPluvioChronicDao])
trait PluvioChronicDao {
  /** The measures of this type of the pluviometer between the dates (both included), by date. */
  def getMeasures(stationId: Int, dataType: Int, startDate: Option[DateTime], endDate: Option[DateTime]): Seq[PluvioChronicMeasure]
}
