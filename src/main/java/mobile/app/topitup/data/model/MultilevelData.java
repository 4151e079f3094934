package mobile.app.topitup.data.model;

/**
 * Multilevel info: id, credits and number of persons
 * 
 * 
 */
public class MultilevelData {

    /**
     * Fields are public as well as exposed through getters. Credits is held as text.
     */
    public int id;
    public String credits;
    public int persons;

    public int getPersons() {
        return persons;
    }

    public String getCredits() {
        return credits;
    }

    public int getId() {
        return id;
    }

}
