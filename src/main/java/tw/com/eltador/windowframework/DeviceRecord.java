/*
 * Holds one saved device row with a public field and getter/setter pair for each column; DeviceDB
 * fills it, and insertData sets ID from the insert result. getBetweenDay counts calendar days
 * between two dates across year boundaries.
 */
package tw.com.eltador.windowframework;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DeviceRecord {
    public long ID;
    public String MAC;
    public String DISPLAYNAME;
    public String MODEL;
    public String ADDTIME;

    public DeviceRecord(){
    }

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public String getDISPLAYNAME() {
        return DISPLAYNAME;
    }

    public void setDISPLAYNAME(String DISPLAYNAME) {
        this.DISPLAYNAME = DISPLAYNAME;
    }

    public String getMODEL() {
        return MODEL;
    }

    public void setMODEL(String MODEL) {
        this.MODEL = MODEL;
    }

    public String getADDTIME() {
        return ADDTIME;
    }

    public void setADDTIME(String ADDTIME) {
        this.ADDTIME = ADDTIME;
    }

    public String getMAC() {
        return MAC;
    }

    public void setMAC(String MAC) {
        this.MAC = MAC;
    }

    public Boolean isOutOfDay(){
        return false;
    }

    /**
     * Subtracts day-of-year values, then adds each year's length while stepping date1's year
     * forward to date2's. Example: day 364 of a 365-day year to day 2 of the next year gives 2 −
     * 364 = −362, plus 365, so 3.
     */
    public static int getBetweenDay(Date date1, Date date2) {
        Calendar cal1 = new GregorianCalendar();
        cal1.setTime(date1);
        Calendar cal2 = new GregorianCalendar();
        cal2.setTime(date2);
        int days = cal2.get(Calendar.DAY_OF_YEAR) - cal1.get(Calendar.DAY_OF_YEAR);
        System.out.println("days="+ days);
        int year2 = cal2.get(Calendar.YEAR);
        if(cal1.get(Calendar.YEAR) != year2){
            do {
                days += cal1.getActualMaximum(Calendar.DAY_OF_YEAR);
                cal1.add(Calendar.YEAR, 1);
            } while (cal1.get(Calendar.YEAR) != year2);
        }
        return days;
    }

    public void deleteImage(){
    }
}
