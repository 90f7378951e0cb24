package ru.talderen.stylist.holders;

// Модель записи
public class HolderReception implements Holder {

    public String id;

    public String date; //Дата записи
    public String time; //Время записи

    public String clientName; //Имя клиента
    public String clientPhone; //Телефона клиента
    public String clientSurname; //Фамилия клиента

    public String hairLengthText; //Текст длинны волос

    public String comment; //Комментарий
    public String services; //Услуги

    /**
     * Key prepareSMS uses to list the services for the %u code.
     */
    public int receptionId = 0; //Идентификатор записи
    public int clientId = 0; //Идентификатор клиента
    public int statusCome = 1; //Статус посещения
    public int hairLength = 0; //Длинна волос

    /**
     * Written into SMS text as a float, so 1500 shows as "1500.0".
     */
    public float price = 0;

    public boolean isFuture = false; //Запись в будущем
    public boolean isNotified = false; //Клиент получил уведомление

}
