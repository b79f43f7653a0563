/* The stand-in server's products (data/products.tsv), shared by the areas that serve them. */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Catalog {
    public static class Product {
        public String id, name, category, intro;
        public int type;
        public float price;
    }

    public static List<Product> products() {
        List<Product> list = new ArrayList<Product>();
        try {
            for (String line : Files.readAllLines(new File(StubServer.dataDir(), "products.tsv").toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("#") || line.trim().isEmpty()) {
                    continue;
                }
                String[] f = line.split("\t");
                Product p = new Product();
                p.id = f[0];
                p.name = f[1];
                p.type = Integer.parseInt(f[2]);
                p.price = Float.parseFloat(f[3]);
                p.category = f[4];
                p.intro = f[5];
                list.add(p);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    public static Product product(String id) {
        for (Product p : products()) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }
}
