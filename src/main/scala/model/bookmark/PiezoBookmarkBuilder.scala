/*
 * Adds a piezometer station's values to a bookmark map. When a town code is set, it also adds the
 * department and the city name.
 */
package model.bookmark

import javax.inject.Inject

import domain.modelExport.StationModelExport
import fr.belrabex.daeau.referentials.city.itf.CityDao

class PiezoBookmarkBuilder @Inject()(implicit cityDao: CityDao) {

  def getMarkers(mapOfBookmarks: MapOfBookmarks, s: StationModelExport): Unit = {
    mapOfBookmarks.add(BookmarksEnum.CODE_BSS, s.code)
    mapOfBookmarks.add(BookmarksEnum.CODE_STATION, s.code)
    mapOfBookmarks.add(BookmarksEnum.C_COMMUNE, s.townCode)
    mapOfBookmarks.add(BookmarksEnum.NOM_STATION, s.name)
    mapOfBookmarks.add(BookmarksEnum.COORDONNEE_X, s.xCoordinate)
    mapOfBookmarks.add(BookmarksEnum.COORDONNEE_Y, s.yCoordinate)
    if (s.townCode.isDefined) {
      // The department is the first two characters of the town code, so a town code shorter than
      // two characters makes substring throw.
      mapOfBookmarks.add(BookmarksEnum.DEPARTEMENT, s.townCode.get.substring(0, 2))
      // COMMUNE is added only when CityDao finds the town code.
      cityDao.get(s.townCode.get).foreach(c => mapOfBookmarks.add(BookmarksEnum.COMMUNE, c.name))
    }
  }
}
