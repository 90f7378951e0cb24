package ru.talderen.stylist.holders;

//Модель элемента центра уведомлений
public class HolderNotificationCenter extends HolderReception {

    /**
     * Text type, unlike the int type codes in HolderCalendar.
     */
    public String type; //Тип уведомления

}
