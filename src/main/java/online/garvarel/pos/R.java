package online.garvarel.pos;

/**
 * <p>Автогенерированный класс ресурсов приложения.</p>
 * <p>{@link #id} - идентификаторы элементов пользовательского интерфейса;</p>
 * <p>{@link #layout} - файлы разметки пользовательского интерфейса;</p>
 * <p>{@link #mipmap} - иконки приложения в mipmap каталогах.</p>
 */
public final class R {
    /** Конструктор не используется, ресурсы доступны как статические константы. */
    private R() {}

    /**
     * <p>Определения идентификаторов виджетов из разметки, используемые для получения ссылок на них из кода.</p>
     * <ul>
     * <li>{@link #hotcorner} - элемент разметки hotcorner;</li>
     * <li>{@link #web} - элемент разметки web.</li>
     * </ul>
     */
    public static final class id {
        /** Закрытый конструктор запрещает создание экземпляров. */
        private id() {}

        /** Идентификатор элемента hotcorner. */
        public static int hotcorner = 0x7f08005a;
        /** Идентификатор элемента web. */
        public static int web = 0x7f0800b3;
    }

    /**
     * <p>Файлы разметки пользовательского интерфейса.</p>
     * <ul>
     * <li>{@link #activity_main} - основная разметка интерфейса.</li>
     * </ul>
     */
    public static final class layout {
        /** Закрытый конструктор запрещает создание экземпляров. */
        private layout() {}

        /** Основная разметка интерфейса. */
        public static int activity_main = 0x7f0b001c;
    }

    /**
     * <p>Иконки приложения в mipmap каталогах.</p>
     * <ul>
     * <li>{@link #ic_launcher} - основная иконка приложения;</li>
     * <li>{@link #ic_launcher_round} - иконка приложения в круглом формате.</li>
     * </ul>
     */
    public static final class mipmap {
        /** Закрытый конструктор запрещает создание экземпляров. */
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }
}
