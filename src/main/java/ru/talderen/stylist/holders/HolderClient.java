package ru.talderen.stylist.holders;

// Модель клиента
public class HolderClient implements Holder {

    /**
     * Text id, kept apart from the numeric clientID.
     */
    public String id;
    public long clientID = 0; //Идентификатор клиента
    public String clientName; //Имя
    public String clientPhone; //Телефон
    public String clientSurname; //Фамилия

    public int countNoCome = 0; //Количество незафиксированный посещений
}
