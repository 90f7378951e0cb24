package ru.talderen.stylist.holders;

//Общий класс отрисовки списка
public interface Holder {

}
