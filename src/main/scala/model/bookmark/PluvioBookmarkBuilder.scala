/*
 * Fills a MapOfBookmarks with the bookmark values for one station export. It first picks one
 * picture URL per photo type from the station's stored pictures, then adds code, name, town and
 * coordinate fields. When a town code exists it also adds a department and a town name. Picture
 * types come from the "TYPE_PHOTO" Sandre list.
 */
package model.bookmark

import javax.inject.Inject

import domain.modelExport.StationModelExport
import fr.belrabex.daeau.referentials.city.itf.CityDao
import fr.belrabex.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.belrabex.rpc.file.FileRPC

import scala.util.Try

class PluvioBookmarkBuilder @Inject()(implicit cityDao: CityDao,
                                      fileRPC: FileRPC,
                                      sandreCodeDao: SandreCodeDao) {

  def getMarkers(mapOfBookmarks: MapOfBookmarks, s: StationModelExport): Unit = {
    val pictures = fileRPC.getStationPictures(s.code)
    if (pictures.nonEmpty) {
      // picture names are "<station code>_<type>_<active flag>..."
      val picturesFormated = pictures.map(pic => {
        // splitted(1) needs at least one more underscore after the code prefix; the limit of 1000
        // keeps trailing empty segments.
        val splitted = pic.name.replace(s.code.toLowerCase + "_", "").split("_", 1000)
        (pic, splitted(0), splitted(1))
      })
      sandreCodeDao.getSandreList("TYPE_PHOTO").foreach(picType => {
        val picturesWithType = picturesFormated.filter(pic =>
          pic._2.toUpperCase == picType.name.toUpperCase() || Try(pic._2.toInt).toOption.contains(picType.code))
        if (picturesWithType.nonEmpty) {
          // prefer the latest active picture, else the latest one
          val pic = if (picturesWithType.length == 1) {
            picturesWithType.head
          } else {
            val actives = picturesWithType.filter(_._3 == "1")
            if (actives.nonEmpty) {
              actives.maxBy(_._1.updateDate)
            } else
              picturesWithType.maxBy(_._1.updateDate)
          }
          // Each chosen URL goes under two keys: a type with code 3 named "x" gives PHOTO_3 and
          // PHOTO_X.
          mapOfBookmarks.addMulti(Seq("PHOTO_" + picType.code, "PHOTO_" + picType.name.toUpperCase),
            pic._1.url)
        }
      })
    }
    mapOfBookmarks.add(BookmarksEnum.CODE_BSS, s.code)
    mapOfBookmarks.add(BookmarksEnum.CODE_STATION, s.code)
    mapOfBookmarks.add(BookmarksEnum.C_COMMUNE, s.townCode)
    mapOfBookmarks.add(BookmarksEnum.NOM_PLUVIO, s.name)
    mapOfBookmarks.add(BookmarksEnum.NOM_STATION, s.name)
    mapOfBookmarks.add(BookmarksEnum.COORDONNEE_X, s.xCoordinate)
    mapOfBookmarks.add(BookmarksEnum.COORDONNEE_Y, s.yCoordinate)

    if (s.townCode.isDefined) {
      // Department is the first two characters of the town code, so "33063" gives "33"; a shorter
      // code throws.
      val dep: String = s.townCode.get.substring(0, 2)
      mapOfBookmarks.add(BookmarksEnum.DEPARTEMENT, dep)
      // COMMUNE is added only when the city lookup finds the town.
      cityDao.get(s.townCode.get) match {
        case Some(c) => mapOfBookmarks.add(BookmarksEnum.COMMUNE, c.name)
        case _ =>
      }

    }

  }
}
