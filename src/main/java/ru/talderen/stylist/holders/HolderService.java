package ru.talderen.stylist.holders;

//Класс услуги
public class HolderService {
	public int id; //Идентификатор услуги
	/**
	 * Float, the same type as the price in HolderReception.
	 */
	public float price; //Цена услуги
	public boolean isService; //Метка Услуга/Категория
}
