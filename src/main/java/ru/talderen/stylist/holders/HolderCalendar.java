package ru.talderen.stylist.holders;

//Класс значения ячейки календаря
public class HolderCalendar {
    /**
     * Cell type codes; each value is distinct, so a cell has exactly one.
     */
    public static final int TYPE_WEEK_DAY_WORK = 1;
    public static final int TYPE_WEEK_DAY_FREE = 2;
	public static final int TYPE_DAY_WORK = 3;
	public static final int TYPE_DAY_FREE = 4;
	public static final int TYPE_DAY_OTHER = 5;
	public static final int TYPE_DAY_CURRENT = 6;
    public static final int TYPE_MONTH_WORK = 7;
    public static final int TYPE_MONTH_CURRENT = 8;
    public static final int TYPE_DAY_SPECIAL = 9;

    public String day; //Текст отображения ячейки
	public String color; //Цвет фона ячейки

    public String id; //Идентификатор ячейки
    /**
     * Holds one of the TYPE_ constants above, from 1 to 9.
     */
    public int type; //Тип ячейки

    public int month; //Номер месяца
    public int clients_count; //Количество записей
    public int private_count; //Количество 'Личное'

}
