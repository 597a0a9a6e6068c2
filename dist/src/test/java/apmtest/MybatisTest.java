package apmtest;

import java.sql.Connection;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A MyBatis mapper over MySQL Connector/J 8 and the MariaDB server of .ci/run: the SQL row of its
 * statement is keyed by the MyBatis statement id.
 */
public class MybatisTest {

    /**
     * MyBatis keys a mapper statement by the interface's binary name and the method, here
     * apmtest.MybatisTest$ItemMapper.name. The await below looks for exactly that text, so
     * renaming the interface or the method breaks the test.
     */
    public interface ItemMapper {
        @Select("SELECT name FROM mybatis_item WHERE id = #{id}")
        String name(int id);
    }

    private JdbcJob job;

    @Before
    public void startServer() throws Exception {
        job = new JdbcJob("{}");
    }

    @After
    public void stopServer() {
        job.stop();
    }

    @Test
    public void statementIdsReachTheServer() throws Exception {
        UnpooledDataSource dataSource = new UnpooledDataSource("com.mysql.cj.jdbc.Driver",
                "jdbc:mysql://127.0.0.1:3306/apmtest?useSSL=false&allowPublicKeyRetrieval=true", "apm", "apm");
        Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(), dataSource));
        configuration.addMapper(ItemMapper.class);
        SqlSessionFactory factory = new SqlSessionFactoryBuilder().build(configuration);
        JdbcJob.traced("mybatis", () -> {
            try (Connection connection = dataSource.getConnection()) {
                // The table must exist before the mapper's SELECT runs. IF NOT EXISTS lets a rerun
                // against the same database pass. No row is inserted, so name(1) returns null, and
                // nothing checks that value.
                connection.createStatement().execute("CREATE TABLE IF NOT EXISTS mybatis_item (id INT, name VARCHAR(20))");
            }
            try (SqlSession session = factory.openSession()) {
                return session.getMapper(ItemMapper.class).name(1);
            }
        });
        // This statement is run through the mapper, so its row carries the statement id. The
        // CREATE TABLE goes through a bare connection and does not.
        job.await(j -> j.sum("Mysql", "sql", "sql", "apmtest.MybatisTest$ItemMapper.name", "invokeCount") >= 1);
    }
}
